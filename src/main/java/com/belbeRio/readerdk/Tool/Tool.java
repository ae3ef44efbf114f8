package com.belbeRio.readerdk.Tool;

public class Tool {

    /**
     * "3B 68 00" style hex of the first len bytes; len is clamped to the array, so a negative
     * length (end of stream) gives "".
     */
    public static String byte2HexStr(byte[] b, int len) {
        StringBuilder sb = new StringBuilder();
        if (b == null) {
            return "";
        }
        if (len > b.length) {
            len = b.length;
        }
        for (int i = 0; i < len; i++) {
            if (i > 0) {
                sb.append(' ');
            }
            sb.append(String.format("%02X", b[i] & 0xFF));
        }
        return sb.toString();
    }

    // little-endian 32-bit value at off (the CCID dwLength)
    public static int dw2i(byte[] b, int off) {
        return (b[off] & 0xFF) | ((b[off + 1] & 0xFF) << 8) | ((b[off + 2] & 0xFF) << 16) | ((b[off + 3] & 0xFF) << 24);
    }

    public static void i2dw(int v, byte[] b, int off) {
        b[off] = (byte) v;
        b[off + 1] = (byte) (v >> 8);
        b[off + 2] = (byte) (v >> 16);
        b[off + 3] = (byte) (v >> 24);
    }
}
