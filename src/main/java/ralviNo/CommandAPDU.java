package ralviNo;

/**
 * A short command APDU. With data it is case 3 (CLA INS P1 P2 Lc data, no Le byte); with ne
 * it is case 2 (CLA INS P1 P2 Le, 256 sent as 00).
 */
public class CommandAPDU {
    private final byte[] apdu;

    public CommandAPDU(int cla, int ins, int p1, int p2, byte[] data) {
        apdu = new byte[5 + data.length];
        header(cla, ins, p1, p2);
        apdu[4] = (byte) data.length;
        System.arraycopy(data, 0, apdu, 5, data.length);
    }

    public CommandAPDU(int cla, int ins, int p1, int p2, int ne) {
        apdu = new byte[5];
        header(cla, ins, p1, p2);
        apdu[4] = (byte) ne;
    }

    private void header(int cla, int ins, int p1, int p2) {
        apdu[0] = (byte) cla;
        apdu[1] = (byte) ins;
        apdu[2] = (byte) p1;
        apdu[3] = (byte) p2;
    }

    public byte[] toBytes() {
        return apdu.clone();
    }
}
