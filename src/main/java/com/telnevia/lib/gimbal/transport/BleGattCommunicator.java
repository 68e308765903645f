/*
 * A BLE GATT communicator that exposes a BLE-specific requester next to the generic one; either
 * may be null.
 */
package com.telnevia.lib.gimbal.transport;

import androidx.annotation.Nullable;

import com.telnevia.lib.gimbal.request.BleExternalRequester;
import com.telnevia.lib.gimbal.request.ExternalRequester;

public interface BleGattCommunicator extends Communicator {

    @Nullable
    BleExternalRequester bleExternalRequester();
    @Override
    @Nullable
    ExternalRequester externalRequester();
}
