// Stand-in for wandersnail's commons library, written from its callers in this project.
package cn.wandersnail.commons.util;

public class MathUtils {
    private MathUtils() {
    }

    /**
     * The low {@code len} bytes of value, most significant first when bigEndian, else least
     * significant first.
     */
    public static byte[] numberToBytes(boolean bigEndian, long value, int len) {
        byte[] bytes = new byte[len];
        for (int i = 0; i < len; i++) {
            byte b = (byte) (value >> (8 * i));
            bytes[bigEndian ? len - 1 - i : i] = b;
        }
        return bytes;
    }

    /**
     * The number that the bytes hold (at most 8, most significant first when bigEndian), as the
     * given type; a shorter array is sign-extended from its top byte.
     */
    @SuppressWarnings("unchecked")
    public static <T extends Number> T bytesToNumber(boolean bigEndian, Class<T> cls, byte... src) {
        int len = Math.min(src.length, 8);
        long value = 0;
        for (int i = 0; i < len; i++) {
            int b = src[bigEndian ? i : len - 1 - i] & 0xFF;
            value = (value << 8) | b;
        }
        if (len > 0 && len < 8) {
            int shift = 64 - 8 * len;
            value = (value << shift) >> shift;
        }
        Object result;
        if (cls == int.class || cls == Integer.class) {
            result = (int) value;
        } else if (cls == short.class || cls == Short.class) {
            result = (short) value;
        } else if (cls == byte.class || cls == Byte.class) {
            result = (byte) value;
        } else if (cls == long.class || cls == Long.class) {
            result = value;
        } else if (cls == float.class || cls == Float.class) {
            result = Float.intBitsToFloat((int) value);
        } else if (cls == double.class || cls == Double.class) {
            result = Double.longBitsToDouble(value);
        } else {
            throw new IllegalArgumentException("Unsupported number type: " + cls);
        }
        return (T) result;
    }

    /**
     * CRC-16/CCITT (polynomial 0x1021) starting from 0x0000, as XModem uses it.
     */
    public static int calcCRC_CCITT_XModem(byte[] bytes) {
        return crcCcitt(bytes, 0x0000);
    }

    /**
     * CRC-16/CCITT (polynomial 0x1021) starting from 0xFFFF.
     */
    public static int calcCRC_CCITT_0xFFFF(byte[] bytes) {
        return crcCcitt(bytes, 0xFFFF);
    }

    private static int crcCcitt(byte[] bytes, int crc) {
        for (byte b : bytes) {
            crc ^= (b & 0xFF) << 8;
            for (int i = 0; i < 8; i++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
            crc &= 0xFFFF;
        }
        return crc;
    }
}
