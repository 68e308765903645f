/*
 * A read-only view of one gimbal: its id, properties, connection state, firmware versions by
 * firmware type, and whether each property is supported. The connection state uses the same four
 * codes that ConnectionListener receives.
 */
package com.telnevia.lib.gimbal.transport;

import androidx.annotation.Nullable;

import com.telnevia.lib.gimbal.entity.Firmware;
import com.telnevia.lib.gimbal.entity.FirmwareVersion;
import com.telnevia.lib.gimbal.property.Properties;
import com.telnevia.lib.gimbal.property.Property;

/**
 * 云台设备
 */
public interface GimbalDevice {
    /**
     * 设备唯一标识
     */
    String getId();

    /**
     * 设备属性
     */
    Properties getProperties();

    /**
     * 连接状态：1-连接中，2-已连接，3-已断开，4-已释放
     */
    int getGimbalConnectionState();

    /**
     * May return null, so check the result before reading a version for the given firmware type.
     */
    @Nullable
    FirmwareVersion getFirmwareVersion(Firmware.Type firmwareType);

    /**
     * 设备当前固件是否支持该属性
     */
    boolean isPropertySupported(@Nullable Property property);
}
