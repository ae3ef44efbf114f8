/*
 * Transport-independent contract for a smart card reader: reader identity, card power, file
 * selection by a hex ID and block reads. DEVICE reports which kind of link an implementation uses.
 */
package ralviNo;

public interface RDJavaCard {

    public enum DEVICE {
        UNKOWN_DEVICE, USB_DEVICE, BT_DEVICE, BTLE_DEVICE    }

    public DEVICE getDeviceID();
    public String getManufacturerName();
    public String getReaderName();
    public String getSerialNum();
    public int getLastStatus();
    public int selectFM(String FileID);
    public byte[] read(int block, int offset, int length);
    public boolean cardConnect();
    public boolean isPowerOn();
    public void cardDisconnect();

}
