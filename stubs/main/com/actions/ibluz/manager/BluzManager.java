package com.actions.ibluz.manager;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.actions.ibluz.factory.IBluzDevice;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Actions OTA SDK's manager (the vendor SDK is not served): it carries custom data
 * between the app and the AudioBoard of the connected device, answers arriving on the main thread.
 */
public class BluzManager {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<BluzManagerData.OnCustomDataListener> listeners = new ArrayList<>();
    private AudioBoard board;

    public BluzManager(Context context, IBluzDevice device, BluzManagerData.OnManagerReadyListener listener) {
        if (device.getConnectedDevice() != null) {
            board = AudioBoard.of(device.getConnectedDevice().getAddress());
            handler.post(listener::onReady);
        }
    }

    public void addOnCustomDataListener(BluzManagerData.OnCustomDataListener listener) {
        listeners.add(listener);
    }

    public void sendCustomData(byte[] data) {
        if (board == null) return;
        String answer = board.receive(data);
        if (answer != null) {
            byte[] bytes = answer.getBytes(StandardCharsets.ISO_8859_1);
            handler.post(() -> {
                for (BluzManagerData.OnCustomDataListener l : new ArrayList<>(listeners)) l.onReady(bytes);
            });
        }
    }

    /** The board keeps no clock. */
    public void setSystemTime() {
    }

    /** The board takes no notice of whether the app is in front. */
    public void setForeground(boolean foreground) {
    }

    public void release() {
        listeners.clear();
        board = null;
    }
}
