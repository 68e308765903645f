/*
 * Default for the generic requester: it returns whatever bleExternalRequester returns, null
 * included.
 */
package com.telnevia.lib.gimbal.transport;

import androidx.annotation.Nullable;

import com.telnevia.lib.gimbal.request.ExternalRequester;

public final class BleGattCommunicatorDefaults {
    @Nullable
    public static ExternalRequester externalRequester(BleGattCommunicator communicator) {
        return communicator.bleExternalRequester();
    }
}
