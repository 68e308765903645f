package com.telnevia.lib.gimbal.ota;

import androidx.annotation.NonNull;

import com.telnevia.lib.gimbal.callback.ProgressCallback;

/**
 * 更新器接口
 */
public interface Updater {

    /**
     * 使用ActionsSemi方案的蓝牙OTA
     */
    int MODE_BLE_OTA_ACTIONS = 1;

    /**
     * 使用Bairui方案的蓝牙OTA
     */
    int MODE_BLE_OTA_BAIRUI = 7;

    /**
     * DFU方案的蓝牙OTA
     */
    int MODE_BLE_OTA_DFU = 6;

    /**
     * 使用Elet方案的蓝牙OTA
     */
    int MODE_BLE_OTA_ELET = 0;

    /**
     * AK发送文件方案
     */
    int MODE_SEND_FILE_AK = 3;

    /**
     * G6发送文件方案
     */
    int MODE_SEND_FILE_G6 = 2;

    /**
     * AK发送URL方案
     */
    int MODE_SEND_URL_AK = 5;

    /**
     * WG2X发送URL方案
     */
    int MODE_SEND_URL_WG2X = 4;

    /**
     * 更新器回调
     */
    interface Callback extends ProgressCallback {
        /**
         * 开始更新，可做一些初始化工作
         */
        void onStart();

        /**
         * 更新失败
         *
         * @param errorMessage 错误描述
         */
        void onFail(@NonNull String errorMessage);

        /**
         * 更新成功
         */
        void onSuccess();

        /**
         * 更新被取消
         */
        void onCancel();

        /**
         * 蓝牙连接状态变化
         *
         * @param result 连接状态
         */
        void onConnectionStateChange(int result);

        /**
         * 更新器的日志，例如连接，写数据等
         *
         * @param level   日志等级，一般为{@link android.util.Log#INFO}等
         * @param message 日志消息
         */
        void onLog(int level, @NonNull String message);

        /**
         * 最后一个数据已经写入，但固件还未写入完毕的回调
         */
        void onFinishing();
    }

    /**
     * 释放资源
     */
    void release();

    /**
     * 开启内部日志
     */
    void enableLog();

    /**
     * 取消更新
     */
    void cancel();

    /**
     * 是否处于更新中
     *
     * @return 是否处于更新中
     */
    boolean isUpdating();

    /**
     * 开始更新
     */
    void start();

    /**
     * 设置更新器回调
     *
     * @param callback 更新器回调
     */
    void setCallback(Callback callback);

    /**
     * 获取包大小
     *
     * @return 包大小
     */
    int getPackageSize();

    /**
     * 设置包大小
     *
     * @param size 包大小
     */
    void setPackageSize(int size);

    /**
     * 获取蓝牙包写入间隔
     *
     * @return 蓝牙包写入间隔
     */
    int getPackageWriteDelayMillis();

    /**
     * 设置蓝牙包写入间隔
     *
     * @param millis 包间隔，单位毫秒
     */
    void setPackageWriteDelayMillis(int millis);

    /**
     * 获取请求超时时间
     *
     * @return 请求超时时间
     */
    int getRequestTimeoutMillis();

    /**
     * 设置指令超时时间
     *
     * @param millis 超时时间，单位毫秒
     */
    void setRequestTimeoutMillis(int millis);
}
