/*
 * Base for push requesters bound to one optional gimbal device. Joystick input goes through the
 * shared JoystickController. Motion control and app status are handed to PushRequesterDefaults,
 * whose bodies are empty, so these pushes send nothing unless a subclass overrides them. Each
 * subclass still has to implement pushCameraMode.
 */
package com.telnevia.lib.gimbal.request.params;

import androidx.annotation.NonNull;

import com.telnevia.lib.gimbal.data.AppStatus;
import com.telnevia.lib.gimbal.request.JoystickController;
import com.telnevia.lib.gimbal.request.PushRequester;
import com.telnevia.lib.gimbal.request.PushRequesterDefaults;
import com.telnevia.lib.gimbal.transport.GimbalDevice;

import org.jetbrains.annotations.Nullable;

public abstract class AbstractPushRequester implements PushRequester {

    @Nullable
    private final GimbalDevice device;

    public AbstractPushRequester(@Nullable GimbalDevice device) {
        this.device = device;
    }

    @Nullable
    protected final GimbalDevice getDevice() {
        return device;
    }

    @Override
    public void controlJoystick(boolean roll, int course, int pitch) {
        // The device is passed on even when it is null, and the controller instance is looked up
        // again on each call.
        JoystickController.Companion.getInstance().send(device, roll, course, pitch);
    }

    @Override
    public void motionControl(int course, int pitch, int roll) {
        PushRequesterDefaults.motionControl(this, course, pitch, roll);
    }

    @Override
    public void pushAppStatus(@NonNull AppStatus appStatus) {
        PushRequesterDefaults.pushAppStatus(this, appStatus);
    }


}
