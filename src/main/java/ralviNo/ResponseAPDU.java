package ralviNo;

/**
 * A response APDU: data then SW1 SW2. Fewer than two bytes give SW 0 and no data.
 */
public class ResponseAPDU {
    private final byte[] apdu;

    public ResponseAPDU(byte[] buf, int len) {
        if (len < 0) {
            len = 0;
        }
        apdu = new byte[Math.min(len, buf.length)];
        System.arraycopy(buf, 0, apdu, 0, apdu.length);
    }

    public int getSW() {
        if (apdu.length < 2) {
            return 0;
        }
        return ((apdu[apdu.length - 2] & 0xFF) << 8) | (apdu[apdu.length - 1] & 0xFF);
    }

    public byte[] getData() {
        byte[] data = new byte[Math.max(apdu.length - 2, 0)];
        System.arraycopy(apdu, 0, data, 0, data.length);
        return data;
    }
}
