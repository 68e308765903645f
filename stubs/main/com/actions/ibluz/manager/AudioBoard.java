package com.actions.ibluz.manager;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * The audio board at the other end of BluzManager's custom data, one per Bluetooth address (the
 * board is a device, not to be had here). It keeps its firmware version and plan, takes a new image
 * in blocks and runs it after the reboot command. The commands are this stand-in's own (the
 * vendor's are not known here): "VER?" answers "VER:version:plan"; "BEGIN:version:size" starts an
 * image, "DATA:" + bytes adds to it and each is answered "ACK:received"; "END" answers "DONE" when
 * the image is whole, else "FAIL"; "REBOOT" runs a whole image; "RESET" drops it.
 */
public class AudioBoard {
    private static final Map<String, AudioBoard> BOARDS = new HashMap<>();
    public String version = "1000";
    public String plan = "";
    private String stagedVersion;
    private int stagedSize;
    private final ByteArrayOutputStream staged = new ByteArrayOutputStream();
    private boolean whole;

    public static synchronized AudioBoard of(String address) {
        AudioBoard board = BOARDS.get(address);
        if (board == null) {
            board = new AudioBoard();
            BOARDS.put(address, board);
        }
        return board;
    }

    /** The image received so far. */
    public byte[] staged() {
        return staged.toByteArray();
    }

    synchronized String receive(byte[] data) {
        String text = new String(data, StandardCharsets.ISO_8859_1);
        if (text.equals("VER?")) {
            return "VER:" + version + ":" + plan;
        } else if (text.startsWith("BEGIN:")) {
            String[] parts = text.split(":");
            stagedVersion = parts[1];
            stagedSize = Integer.parseInt(parts[2]);
            staged.reset();
            whole = false;
            return "ACK:0";
        } else if (text.startsWith("DATA:") && stagedVersion != null) {
            staged.write(data, 5, data.length - 5);
            return "ACK:" + staged.size();
        } else if (text.equals("END") && stagedVersion != null) {
            whole = staged.size() == stagedSize;
            return whole ? "DONE" : "FAIL";
        } else if (text.equals("REBOOT") && whole) {
            version = stagedVersion;
            stagedVersion = null;
            whole = false;
        } else if (text.equals("RESET")) {
            stagedVersion = null;
            staged.reset();
            whole = false;
        }
        return null;
    }
}
