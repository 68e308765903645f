/*
 * Singleton that turns a firmware error type and code into a message in Chinese. Only type 1 with
 * codes 2 through 6 has its own text.
 */
package com.telnevia.lib.gimbal.util;

import org.jetbrains.annotations.NotNull;

public final class FirmwareErrorMessages {
    public static final FirmwareErrorMessages INSTANCE = new FirmwareErrorMessages();

    // Maps a firmware error type and code to a readable message.
    @NotNull
    public final String getErrorMessage(int errorType, int errorCode) {
        if (errorType == 1) {
            if (errorCode == 2)
                return "sha256检验失败";
            if (errorCode == 3)
                return "外设未连接";
            if (errorCode == 4)
                return "固件总大小超过flash限制";
            if (errorCode == 5)
                return "接收的固件大小超过总大小";
            if (errorCode == 6)
                return "固件类型错误";
        }
        // Any other pair, such as type 1 with code 7 or type 2 with code 2, falls through to this
        // unknown message.
        return "未知";
    }

    private FirmwareErrorMessages() {
    }

}
