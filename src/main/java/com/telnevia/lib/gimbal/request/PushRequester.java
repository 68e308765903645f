package com.telnevia.lib.gimbal.request;

import androidx.annotation.NonNull;

import com.telnevia.lib.gimbal.data.AppStatus;

/**
 * Pushes sent to the gimbal; some are optional and may send nothing.
 */
public interface PushRequester {
    void controlJoystick(boolean forceAutoClose, int position, int duration);
    void pushCameraMode(int cameraMode);
    /**
     * Optional: implementations that forward to PushRequesterDefaults send nothing.
     */
    void pushAppStatus(@NonNull AppStatus appStatus);
    void motionControl(int eventCode, int duration, int target);
}
