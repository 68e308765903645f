/*
 * Declares a controller that steps the gimbal through a list of target angles and reports progress
 * to a nullable callback. onArrive passes the controller itself, so the listener can call next on
 * it to continue.
 */
package com.telnevia.lib.gimbal.extensions.joystick;

import androidx.annotation.Nullable;

import com.telnevia.lib.gimbal.data.TargetAngle;

import java.util.List;

/**
 * 按轨迹点依次转到指定角度
 */
public interface AutoMoveController {
    boolean isRunning();

    /**
     * 转到下一个点，到达needWait的点后需调用
     */
    void next();

    void setCallback(@Nullable Callback callback);

    /**
     * 结束后是否复位
     */
    void setResetWhenOver(boolean reset);

    void setTrackPoints(List<TargetAngle> targetAngles);

    void start();

    void stop();

    interface Callback {
        void onArrive(AutoMoveController controller, TargetAngle angle);

        void onStart();

        void onFinish();

        void onCancel();

        void onError(int code, String msg);
    }
}
