/*
 * Defines the pushes sent to a gimbal. Joystick control takes roll as a flag before course and
 * pitch, unlike motionControl.
 */
package com.telnevia.lib.gimbal.request;

import androidx.annotation.NonNull;

import com.telnevia.lib.gimbal.data.AppStatus;

public interface PushRequester {
    void controlJoystick(boolean roll, int course, int pitch);
    void pushCameraMode(int cameraMode);
    void pushAppStatus(@NonNull AppStatus appStatus);
    void motionControl(int course, int pitch, int roll);
}
