package com.telnevia.lib.gimbal.request;

import com.telnevia.lib.gimbal.data.AppStatus;

// Default behaviour of the optional pushes: nothing is sent.
public final class PushRequesterDefaults {
    /**
     * The requester argument is ignored here; both helpers are no-ops.
     */
    public static void pushAppStatus(PushRequester requester, AppStatus appStatus) {

    }

    /**
     * Arguments are taken in the order course, pitch, roll.
     */
    public static void motionControl(PushRequester requester, int course, int pitch, int roll) {

    }
}
