/*
 * Extends Updater and its callback with WiFi events raised while the device downloads firmware
 * itself.
 */
package com.telnevia.lib.gimbal.ota;

/**
 * 发送固件下载地址、由设备经WiFi下载的升级器
 */
public interface SendUrlUpdater extends Updater {
    interface Callback extends Updater.Callback {
        /**
         * 需要为设备配置WiFi
         */
        void onConfigureWifiRequired();

        /**
         * 设备连接WiFi超时
         */
        void onWifiConnectTimeout();
    }
}
