/*
 * Declares the contract between the gimbal host and a pluggable transport. The host hands over an
 * Application and an Observable, and registers a Callback. Through that Callback the transport
 * reports each created connection, raw bytes received from a device, and loaded properties.
 * Outgoing bytes go through the returned DataWriter.
 */
package com.telnevia.lib.gimbal.transport;

import android.app.Application;

import androidx.annotation.Nullable;

import com.telnevia.lib.gimbal.Config;
import com.telnevia.lib.gimbal.factory.UpdaterFactory;
import com.telnevia.lib.gimbal.property.PropertiesHolder;
import com.telnevia.lib.gimbal.request.ExternalRequester;

import cn.wandersnail.commons.observer.Observable;

/**
 * 通讯器，插入Gimbal后负责设备的连接和数据收发
 */
public interface Communicator {
    Config config();

    void createAndConnect(GimbalDevice device, boolean autoReconnect);

    DataWriter dataWriter();

    @Nullable
    ExternalRequester externalRequester();

    void initialize(Application application, Observable observable);

    void setLogEnabled(boolean enable);

    void release();

    void setCallback(Callback callback);

    @Nullable
    UpdaterFactory updaterFactory();

    /**
     * 通讯器交给Gimbal的回调
     */
    interface Callback {
        /**
         * 连接创建后调用，返回该连接的状态监听器
         */
        ConnectionListener onConnectionCreated(GimbalConnection connection);

        /**
         * The device argument tells the host which connected gimbal the raw bytes came from.
         */
        void onDataReceive(GimbalDevice device, byte[] data);

        void onPropertiesLoaded(PropertiesHolder holder);
    }
}
