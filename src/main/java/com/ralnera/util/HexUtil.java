package com.ralnera.util;

/**
 * 十六进制与字节、整数之间的转换
 */
public class HexUtil {
    private static final char[] DIGITS = "0123456789ABCDEF".toCharArray();

    /**
     * Upper-case hex of len bytes from offset.
     */
    public static String toHex(byte[] data, int offset, int len) {
        StringBuilder sb = new StringBuilder(len * 2);
        for (int i = offset; i < offset + len; i++) {
            sb.append(DIGITS[(data[i] >> 4) & 0x0F]).append(DIGITS[data[i] & 0x0F]);
        }
        return sb.toString();
    }

    /**
     * Fills out from offset with the bytes of hex (either case), two digits a byte, as many as
     * fit in out; returns the count written.
     */
    public static int hexToBytes(String hex, byte[] out, int offset) {
        int n = Math.min(hex.length() / 2, out.length - offset);
        for (int i = 0; i < n; i++) {
            out[offset + i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return n;
    }

    /**
     * The low two bytes of value, high byte first.
     */
    public static byte[] intToBytes(int value) {
        return new byte[]{(byte) (value >> 8), (byte) value};
    }

    /**
     * The two bytes at offset, high byte first, as an unsigned number.
     */
    public static int bytesToInt(byte[] data, int offset) {
        return ((data[offset] & 0xFF) << 8) | (data[offset + 1] & 0xFF);
    }
}
