/*
 * Thin wrapper over Android Base64: encoding with or without line breaks, decoding with default
 * flags.
 */
package norviTo;

import android.util.Base64;

public class Base642 {
    public static String encodeToString(byte[] data, boolean lineSep) {
        return Base64.encodeToString(data, lineSep ? Base64.DEFAULT : Base64.NO_WRAP);
    }

    public static byte[] decodeFast(String s) {
        return Base64.decode(s, Base64.DEFAULT);
    }
}
