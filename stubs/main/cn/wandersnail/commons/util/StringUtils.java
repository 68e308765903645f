// Stand-in for wandersnail's commons library, written from its callers in this project.
package cn.wandersnail.commons.util;

import java.util.UUID;

public class StringUtils {
    private StringUtils() {
    }

    /**
     * A new random UUID string.
     */
    public static String randomUuid() {
        return UUID.randomUUID().toString();
    }

    /**
     * Upper-case hex of each byte, separated by spaces, e.g. "A5 5A 03".
     */
    public static String toHex(byte[] bytes) {
        if (bytes == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(bytes.length * 3);
        for (int i = 0; i < bytes.length; i++) {
            if (i > 0) {
                sb.append(' ');
            }
            sb.append(String.format("%02X", bytes[i] & 0xFF));
        }
        return sb.toString();
    }
}
