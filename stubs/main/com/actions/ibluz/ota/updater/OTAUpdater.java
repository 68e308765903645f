package com.actions.ibluz.ota.updater;

import android.content.Context;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Stand-in for the Actions OTA SDK's updater (not served). It speaks to the board through the data
 * it hands to its sender and the answers fed to onReceive, in the commands that the AudioBoard
 * stand-in takes: the version query, then the image in blocks of 512 bytes, each sent once the
 * board has acknowledged the one before.
 */
public class OTAUpdater {
    private static final int BLOCK = 512;
    private final OnSendOtaDataListener sender;
    private OnCheckFirmwareListener checkListener;
    private Update update;

    public OTAUpdater(Context context, OnSendOtaDataListener sender) {
        this.sender = sender;
    }

    private void send(String command) {
        sender.onSend(command.getBytes(StandardCharsets.ISO_8859_1));
    }

    public void getFirmWareVersion(OnCheckFirmwareListener listener) {
        checkListener = listener;
        send("VER?");
    }

    public void startUpdate(Update update) {
        if (!update.fileVersion.matches("\\d{4}")) {
            update.listener.onUpdateError(3);
            return;
        }
        this.update = update;
        send("BEGIN:" + update.fileVersion + ":" + update.image.length);
    }

    public void onReceive(byte[] data) {
        String answer = new String(data, StandardCharsets.ISO_8859_1);
        if (answer.startsWith("VER:") && checkListener != null) {
            String[] parts = answer.split(":", -1);
            OnCheckFirmwareListener listener = checkListener;
            checkListener = null;
            listener.onCheckFWVersionSuccess(parts[1], parts[2]);
            return;
        }
        Update current = update;
        if (current == null) return;
        if (answer.startsWith("ACK:")) {
            int received = Integer.parseInt(answer.substring(4));
            current.listener.onUpdateProgress(received, current.image.length, current.partId);
            if (received < current.image.length) {
                byte[] block = Arrays.copyOfRange(current.image, received, Math.min(received + BLOCK, current.image.length));
                byte[] frame = new byte[5 + block.length];
                System.arraycopy("DATA:".getBytes(StandardCharsets.ISO_8859_1), 0, frame, 0, 5);
                System.arraycopy(block, 0, frame, 5, block.length);
                sender.onSend(frame);
            } else {
                send("END");
            }
        } else if (answer.equals("DONE")) {
            update = null;
            current.listener.onUpdateComplete();
        } else if (answer.equals("FAIL")) {
            update = null;
            current.listener.onUpdateError(153);
        }
    }

    public void confirmUpdateAndReboot() {
        send("REBOOT");
    }

    public void resetMachineData() {
        update = null;
        send("RESET");
    }

    /** Stops sending; the board keeps what it has until it is reset. */
    public void suspendUpdate() {
        update = null;
    }

    public void release() {
        update = null;
        checkListener = null;
    }
}
