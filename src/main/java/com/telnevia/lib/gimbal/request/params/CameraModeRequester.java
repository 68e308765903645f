/*
 * Sends the camera mode as a one-byte command, repeated as often as the config sets for commands
 * that expect no reply.
 */
package com.telnevia.lib.gimbal.request.params;

import com.telnevia.lib.gimbal.Gimbal;
import com.telnevia.lib.gimbal.transport.GimbalDevice;

import org.jetbrains.annotations.Nullable;

public final class CameraModeRequester extends AbstractPushRequester {
    private final CommandSender sender = new CommandSender();

    public CameraModeRequester(@Nullable GimbalDevice device) {
        super(device);
    }

    @Override
    public void pushCameraMode(int cameraMode) {
        // The cast keeps only the low eight bits, so a mode of 300 is sent as 44.
        sender.send(Gimbal.Companion.getInstance().getConfig().getDefaultNoResponseCmdSendTimes(),
                getDevice(), "A5 5A 03 44", null, new byte[]{(byte) cameraMode});
    }
}
