/*
 * Implements RDJavaCard over a usb_ft_reader: AttachDevice creates and opens the reader,
 * cardConnect powers the card, and APDUs then go through exchangeAPDU. AttachDevice must run
 * first, since many methods use mreader without checking it for null. read splits a request into
 * chunks handled by readBinary then getResponse, which hand the last status word and payload to
 * each other through the statusWord and data fields, so that call order matters.
 */
package ralviNo;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class usb_RDJavaCard implements RDJavaCard {
    protected usb_ft_reader mreader;
    private byte[] data;
    private int statusWord;
    UsbDevice mDevice = null;

    /**
     * Decodes with the Cp874 charset and trims surrounding whitespace; an unavailable charset
     * yields an empty string.
     */
    static String byteToAscii2(byte[] nm){
        String strField = "";
        try {
            strField = new String(nm, "Cp874");
        } catch (UnsupportedEncodingException e) {
        }
        return strField.trim();
    }

    @Override
    public DEVICE getDeviceID() {
        return DEVICE.USB_DEVICE;
    }

    public UsbDevice GetAttachDevice()  { return mDevice;}

    private void initReader(UsbManager UsbManager, UsbDevice Device) {
        mDevice = Device;
        mreader = new usb_ft_reader(UsbManager,Device);
        statusWord = 0;
    }

    public boolean AttachDevice(UsbManager UsbManager, UsbDevice Device) {
        try {
            initReader(UsbManager,Device);
            if(mreader.open()>=0) return true;
        } catch (FtBlueReadException e) {
            e.printStackTrace();
        }
        // On open failure or a reader exception mDevice is cleared, but the new reader stays in
        // mreader.
        mDevice = null;
        return false;
    }

    public void DeattachDevice() {
        // Only the reader is closed; mDevice and mreader keep their values.
        if (mreader != null) {
            mreader.close();
        }
    }

    @Override
    public String getManufacturerName() {
        if (mreader == null)
            return "ไม่พบข้อมูล";
        else
            return mreader.getManufacturerName();
    }

    @Override
    public String getReaderName() {
        // A reader that reports the no-data text gets the same not-found message as a missing
        // reader.
        if (mreader == null)
            return "ไม่พบเครื่องอ่าน USB";
        else
            if (mreader.getReaderName().compareTo("ไม่พบข้อมูล") == 0)
                return "ไม่พบเครื่องอ่าน USB";
            else
                return mreader.getReaderName();
    }

    @Override
    public String getSerialNum() {
        if (mreader == null)
            return "";
        else
            return mreader.getSerialNum();
    }

    private byte[] convertHexToBytes(String hexString) {

        // Each pair of hex digits becomes one byte, high digit first, so A000 gives 0xA0 0x00; an
        // odd length makes charAt run past the end and throw.
        int len = hexString.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(hexString.charAt(i), 16) << 4)
                    + Character.digit(hexString.charAt(i+1), 16));
        }
        return data;
    }

    @Override
    public int getLastStatus() {
        try {
            return mreader.getCardStatus();
        } catch (FtBlueReadException e) {
            e.printStackTrace();
        }
        return -1;
    }

    @Override
    public int selectFM(String FileID) {

        byte[] bytesApplet = convertHexToBytes(FileID);
        // Selects the applet
        CommandAPDU apdu = new CommandAPDU(0x00, 0xA4, 0x04, 0x00,
                bytesApplet);

        ResponseAPDU response = exchangeAPDU(apdu);
        if (response == null) {
            // 0xFFFF signals a failed exchange, because exchangeAPDU swallows the reader
            // exception.
            return 0xFFFF;
        }
        statusWord = response.getSW();
        // 61xx means xx response bytes are waiting. They are fetched with GET RESPONSE, and the
        // status from that exchange is returned (still 61xx if that exchange fails).
        if ((statusWord & 0xFF00) != 0x6100) {
           return statusWord;
        }
        getResponse(statusWord & 0x00FF);
        return statusWord;
    }

    protected int readBinary(byte block, int offset, int length) {
        // The data field carries the block and the low byte of the length, so 248 is sent as 0xF8.
        byte[] parameters = {block, (byte) (length & 0xFF)};
        byte p1;
        byte p2;
        // The offset is split big-endian across P1 and P2, so 0x017C gives P1 0x01 and P2 0x7C;
        // bits above 0xFFFF are lost.
        p1 = (byte) (offset >> 8);
        p2 = (byte) (offset & 0x00ff);

        CommandAPDU apdu = new CommandAPDU(0x80, 0xB0, p1, p2, parameters);

        ResponseAPDU response = exchangeAPDU(apdu);
        // A failed exchange returns 0 and leaves statusWord and data from the previous command.
        if (response == null)
            return 0;
        statusWord = response.getSW();

        // Kept for getResponse, which returns it on 90xx without another exchange.
        data = response.getData();
        return statusWord;
    }

    private ResponseAPDU exchangeAPDU(CommandAPDU apdu) {
        byte[] tx_buffer = apdu.toBytes();
        int  tx_length = tx_buffer.length;
        // Responses land in a 1024-byte buffer; their length is taken from rx_length[0] as set by
        // transApdu.
        byte[] rx_buffer = new byte[1024];
        int[] rx_length = new int[2];
        rx_length[0] = 0;
        rx_length[1] = 0;
        try {
            mreader.transApdu(tx_length,tx_buffer,rx_length,rx_buffer);
        } catch (FtBlueReadException e) {
            e.printStackTrace();
            return null;
        }
        return new ResponseAPDU(rx_buffer, rx_length[0]);
    }

    protected byte[] getResponse(int length) {
        // On 90xx the payload from the last readBinary is returned without another exchange.
        // Otherwise GET RESPONSE is sent and statusWord is replaced by its status, or null is
        // returned when the reader throws.
        if ((statusWord & 0xFF00) == 0x9000) {
            return data;
        }
        // Le is the requested length, for example 0x14 after a 6114 status.
        CommandAPDU apdu = new CommandAPDU(0x00, 0xC0, 0x00, 0x00, length);

        ResponseAPDU response = exchangeAPDU(apdu);
        if (response == null)
            return null;

        statusWord = response.getSW();
        return response.getData();
    }

    @Override
    public byte[] read(int block, int offset, int length) {
        try {
            Date startphoto = new Date();
            // Splits the request into 248-byte chunks plus a remainder; for 5120 bytes loop is 21,
            // twenty chunks of 248 then one of 160.
            int remain = length;
            byte[] data = new byte[length];
            int dataOffset = 0;
            int realReadLength = 0;
            int maxChunkSize = 248;
            int loop = remain / maxChunkSize;
            int lastChunkSize = remain % maxChunkSize;
            if (lastChunkSize > 0) {
                loop++;
            }

            while (loop > 0) {
                loop--;
                realReadLength = maxChunkSize;
                if (loop == 0 && lastChunkSize > 0) {
                    realReadLength = lastChunkSize;
                }
                int sw = readBinary((byte) block, offset, realReadLength);
                // 90xx copies the chunk readBinary returned; 61xx fetches the xx bytes the card
                // announced and advances by that count instead. Any other status aborts with null.
                if ((sw & 0xFF00) == 0x6100 || (sw & 0xFF00) == 0x9000) {
                    if ((sw & 0xFF00) == 0x9000) {
                        byte[] content = getResponse(realReadLength);
                        // A null or too-short chunk makes arraycopy throw; the catch below then
                        // turns the whole read into null.
                        System.arraycopy(content, 0, data, dataOffset, realReadLength);
                        dataOffset += realReadLength;

                        offset = offset + realReadLength;
                    } else {
                        realReadLength = sw & 0x00FF;
                        byte[] content = getResponse(realReadLength);
                        System.arraycopy(content, 0, data, dataOffset, realReadLength);
                        dataOffset += realReadLength;

                        offset = offset + realReadLength;
                    }
                } else {
                    return null;
                }

            }

            Date ephoto = new Date();
            long millis=0;

            // loop is always 0 once the while loop ends, so the filled array is returned; elapsed
            // time is logged only for the listed lengths.
            if (loop == 0) {
                DateFormat df=new SimpleDateFormat("ss.SSS");
                if(length==5118 || length==5120) {
                    millis = ephoto.getTime() - startphoto.getTime();
                    Log.i("Read", "ReadPhoto : " + df.format(millis));
                }else if(length==160){
                    millis = ephoto.getTime() - startphoto.getTime();
                    Log.i("Read", "ReadText : " + df.format(millis));
                }else if(length==150){
                    millis = ephoto.getTime() - startphoto.getTime();
                    Log.i("Read", "ReadText : " + df.format(millis));
                }
                return data;
            }

            return null;
        } catch (Exception e) {
            return null;
        }

    }

    @Override
    public boolean cardConnect() {
        try {
            // A non-negative PowerOn result counts as connected; exceptions give false.
            if(mreader.PowerOn()>=0) return true;
        } catch (FtBlueReadException e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public boolean isPowerOn(){
        return mreader.isPowerOn();
    }

    @Override
    public void cardDisconnect() {
        try {
            mreader.PowerOff();
        } catch (FtBlueReadException e) {
            e.printStackTrace();
        }
    }
}
