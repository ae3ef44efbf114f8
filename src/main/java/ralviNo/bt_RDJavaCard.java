/*
 * Drives a smart card through a reader reached over a Bluetooth RFCOMM socket, building ISO 7816
 * command APDUs and exchanging them through a bt_ft_reader. AttachDevice comes first: it opens the
 * socket and its streams and creates the reader that later card calls go through. cardConnect
 * powers the card, selectFM selects an application and read pulls file data in chunks through
 * readBinary and getResponse. These share statusWord and data as the status and payload of the
 * last response, so each step depends on the call made just before it.
 */
package ralviNo;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

public class bt_RDJavaCard implements RDJavaCard {
    /**
     * Assigned only in AttachDevice; every card operation goes through it.
     */
    protected bt_ft_reader mreader;
    BluetoothDevice mDevice;
    BluetoothSocket mBlueToothSocket;
    InputStream mInput;
    OutputStream mOutput;

    /**
     * Payload of the last readBinary response; getResponse returns it unchanged when the status
     * already reports 90xx.
     */
    private byte[] data;
    /**
     * Status word of the most recent exchange, with SW1 in the high byte and SW2 in the low byte.
     * selectFM, readBinary and getResponse overwrite it, and getResponse reads it to decide
     * whether a GET RESPONSE is needed.
     */
    private int  statusWord;

    /**
     * Decodes with the Cp874 charset and trims surrounding whitespace; if that charset is
     * unavailable the exception is swallowed and an empty string is returned.
     */
    static String byteToAscii2(byte[] nm)
    {
        String strField = "";

        try
        {
            strField = new String(nm, "Cp874");
        }
        catch (UnsupportedEncodingException e1)
        {

        }

        strField = strField.trim();

        return strField;
    }
    @Override
    public DEVICE getDeviceID() {
        return DEVICE.BT_DEVICE;
    }
    // Serial Port Profile UUID
    private static final UUID MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    public bt_RDJavaCard() {}
    public android.bluetooth.BluetoothDevice GetAttachDevice() {
        return mDevice;
    }
    /**
     * Opens an insecure RFCOMM socket, connects, takes both streams and wraps them in a new
     * reader. Fields are assigned only after every step succeeds, so a failure returns false and
     * leaves any earlier attachment in place.
     */
    public boolean AttachDevice(android.bluetooth.BluetoothDevice xDevice) {
        BluetoothSocket                xBlueToothSocket;
        InputStream                    xInput;
        OutputStream                   xOutput;
        bt_ft_reader                xreader;
        try {
            xBlueToothSocket = xDevice.createInsecureRfcommSocketToServiceRecord(MY_UUID);
        } catch (IOException e1) {
            e1.printStackTrace();
            return false;
        }
        try {
            xBlueToothSocket.connect();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        try {
            xInput = xBlueToothSocket.getInputStream();
        } catch (IOException e) {
            // The socket is already connected here, so it is closed before returning false.
            try {
                xBlueToothSocket.close();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            e.printStackTrace();
            return false;
        }
        try {
            xOutput = xBlueToothSocket.getOutputStream();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        xreader = new bt_ft_reader(xInput, xOutput);
        mBlueToothSocket = xBlueToothSocket;
        mreader = xreader;
        mInput = xInput;
        mOutput = xOutput;
        mDevice = xDevice;
        mreader = xreader;
        // A fresh attachment starts with status 0, so getResponse does not mistake it for 90xx.
        statusWord = 0x0;
        return true;
    }

    /**
     * Closes only the reader; the socket and stream fields stay set until resetConnection closes
     * them.
     */
    public void DeattachDevice() {
        if (mreader!= null)    {
            mreader.close();
        }
    }                                     

    public String getManufacturerName() {
        if (mreader == null)
            return "ไม่มีข้อมูล";
        else {
            return mreader.getManufacturerName();
        }
    }
    public void registerCardStatusMonitoring(Handler mHandler) throws FtBlueReadException{
        mreader.registerCardStatusMonitoring(mHandler);
    }

    public String getReaderName() {
        if (mreader == null)
            return "ไม่มีข้อมูล";
        else {
            return mreader.getReaderName();
        }
    }

    /**
     * The reader fills a 128-byte buffer and writes the used length to serialLen[0]. Exactly that
     * many bytes are copied and decoded with the platform default charset, and res is only logged.
     */
    public String getSerialNum() {

        Log.i("athai","getSerialNum");
        int res;
        byte[] serialNum = new byte[128];
        int[] serialLen = new int[1];

        Log.i("athai","before getSerialNum()");
        res = mreader.getSerialNum(serialNum, serialLen);
        Log.i("athai","after getSerialNum() = "+res);

        serialNum[serialLen[0]] = 0;
        byte[] serialNum2 = new byte[serialLen[0]];
        System.arraycopy(serialNum, 0, serialNum2, 0, serialNum2.length);

        String str=new String(serialNum2);

        return str;
    }

    /**
     * Turns each pair of hex digits into one byte, high digit first; for example "0A1B" gives
     * {0x0A, 0x1B}, so the input needs an even number of hex characters.
     */
    private  byte[] convertHexToBytes(String hexString) {
        int len = hexString.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(hexString.charAt(i), 16) << 4)
                    + Character.digit(hexString.charAt(i+1), 16));
        }
        return data;
    }

    /**
     * Returns the reader's card status, not statusWord, and returns -1 when the reader throws.
     */
    public int getLastStatus() {
        int res = 0;
        try {
            res = mreader.getCardStatus();
        } catch (FtBlueReadException e) {
            e.printStackTrace();
            return -1;
        }
        return res;
    }

    // SELECT by AID; on 61xx fetches the pending response bytes
    public  int selectFM(String FileID )
    {
        byte[] bytesApplet = convertHexToBytes(FileID);
        ResponseAPDU response = null;
        CommandAPDU apdu = null;
        int res = -1;
        int SW1SW2 = 0xff00;
        int len = 0;

        // CLA 00, INS A4, P1 04 selects by name, with the converted bytes as the command data; a
        // failed exchange yields 0xffff.
        apdu = new CommandAPDU (0x00, 0xA4, 0x04, 0x00, bytesApplet);
        response = exchangeAPDU (apdu);
        if (response == null)
            return 0xffff;
        statusWord = response.getSW();
        res  = statusWord;

        // SW1 0x61 means SW2 more bytes are waiting. For example, 0x6110 sends GET RESPONSE for 16
        // bytes, and the status then returned is that of GET RESPONSE (still 61xx if that exchange
        // fails).
        SW1SW2 = statusWord  & 0xff00;
        if (SW1SW2 != 0x6100)
            return res;

        len = statusWord  & 0xff;
        getResponse (len);

        // getResponse has updated statusWord, so this is the GET RESPONSE status; the bytes it
        // fetched are not kept.
        res = statusWord;

        return res;
    }

    /**
     * Sends a class 0x80 READ BINARY whose P1 and P2 hold the high and low bytes of offset and
     * whose data is SFI followed by len as one byte. Offset 496 gives P1 0x01 and P2 0xF0, and len
     * must fit in a byte, as 248 does. Returns 0 without touching statusWord when the exchange
     * fails.
     */
    protected int readBinary (byte SFI, int offset, int len) {
        int res = 0;
        byte[] parameters = new byte[2];

        parameters[0] = SFI;
        parameters[1] = (byte)len;
        byte P1 = (byte)(offset >> 8);
        byte P2 = (byte)(offset & 0xFF);
        CommandAPDU command = new CommandAPDU(0x80, 0xB0, P1, P2, parameters);
        ResponseAPDU response = exchangeAPDU (command);

        if (response == null) return 0;

        statusWord = response.getSW();
        res  = statusWord;
        data = response.getData();

        return res;

    }

    /**
     * Serialises the command, lets the reader fill a 256-byte receive buffer and builds the
     * response from the length written to rx_length[0]. Returns null when the reader throws, and
     * callers treat that as a failed command.
     */
    private ResponseAPDU exchangeAPDU(CommandAPDU apdu) {
        byte[] tx_buffer = apdu.toBytes();
        int tx_length = tx_buffer.length;
        byte[] rx_buffer = new byte[256];
        int[] rx_length = new int[2];
        ResponseAPDU res = null;

        try {
            mreader.transApdu(tx_length, tx_buffer, rx_length, rx_buffer);
        } catch (FtBlueReadException e) {
            e.printStackTrace();
            return null;
        }
        res = new ResponseAPDU(rx_buffer, rx_length[0]);
        if (res.getSW() == 0x0) {
        }
        return res;
    }

    // GET RESPONSE, unless the last command already returned its data (9000)
    protected byte[] getResponse(int length) {
        byte data[] = null;
        int SW1SW2 = statusWord  & 0xff00;
        if (SW1SW2 == 0x9000) 	return this.data;

        // Le is the requested length; the new status replaces statusWord, while the field data
        // stays untouched.
        CommandAPDU command = new CommandAPDU(0x00, 0xC0, 0x00, 0x00, length);
        ResponseAPDU response = exchangeAPDU (command);
        if (response == null) return null;
        statusWord = response.getSW();
        data = response.getData();
        return data ;
    }

    // Reads in chunks of 248 bytes; returns null if a chunk fails
    public byte[] read (int SFI , int offset, int length) {

        // textByte is filled in order, and index and offset advance by the number of bytes each
        // chunk delivers.
        byte[] textByte = new byte[length];
        byte[] data = null;
        int index = 0;
        int statuscheck = 0;
        int send 		= 248;
        // The chunk count rounds up: length 5120 gives 20 full chunks of 248 and a remainder of
        // 160, so 21 chunks.
        int count = length / send;
        int remain = length % send;
        int i ;
        if (remain > 0) count++;

        Date startphoto = new Date();
        // i counts down so that i == 0 marks the last chunk, which shrinks to the remainder;
        // reading still moves forward through the file. Length 150 gives a single chunk of 150.
        for (i=count-1; i>=0; i--){
            if (i==0 && remain > 0) send = remain;
            statuscheck = readBinary ((byte)SFI , offset , send);
            // Any status other than 61xx or 90xx ends the loop early with i still non-negative,
            // including the 0 that readBinary returns on a failed exchange.
            if ( ((statuscheck & 0xff00) != 0x6100) && ((statuscheck & 0xff00)!=0x9000)) break;
            else if ((statuscheck & 0xff00)==0x9000){
                // With 90xx, getResponse hands back the payload readBinary stored, and send bytes
                // of it are copied.
                data = getResponse(send);
                System.arraycopy(data, 0, textByte, index, send);
                index = index + send;
                offset = offset + send;
            }
            else{
                // With 61xx, SW2 gives the number of pending bytes, so GET RESPONSE fetches
                // exactly that many and offset advances by that count instead of by send.
                int size_read =statuscheck&0x00ff;
                data = getResponse(size_read);
                if (data == null) break;
                System.arraycopy(data, 0, textByte, index, size_read);
                index = index + size_read;
                offset = offset + size_read;
            }}

        // i below zero means every chunk succeeded; after a break the partial buffer is dropped
        // and null is returned.
        if (i<0){
            DateFormat df = new SimpleDateFormat("ss.SSS");
            Date ephoto = new Date();
            // These lengths only choose which timing line is logged; the returned bytes do not
            // depend on them.
            if (length==5118 || length==5120){
                Log.i("Read", "ReadPhoto : "  + df.format(ephoto.getTime() - startphoto.getTime()));
            }
            else if (length==160)
            {
                Log.i("Read", "ReadText : "  + df.format(ephoto.getTime() - startphoto.getTime()));
            }
            else if (length==150)
            {
                Log.i("Read", "ReadText : "  + df.format(ephoto.getTime() - startphoto.getTime()));
            }
            return textByte;
        } else return null;
    }

    /**
     * Any non-negative PowerOn result counts as success; a negative result or an exception counts
     * as failure.
     */
    public boolean cardConnect() {
        int res = -1;
        try {
            res = mreader.PowerOn();
        } catch (FtBlueReadException e) {
            e.printStackTrace();
            return false;
        }
        if (res >=0)
            return true;
        else
            return false;
    }

    @Override
    public boolean isPowerOn() {
        return mreader.isPowerOn();
    }


    /**
     * A reader exception during power-off is logged and otherwise ignored.
     */
    public void cardDisconnect() {
        try {
            mreader.PowerOff();
        } catch (FtBlueReadException e) {
            e.printStackTrace();
        }
    }

    /**
     * Closes and nulls the streams and the socket, swallowing close errors; mreader, mDevice and
     * statusWord are left unchanged.
     */
    public void resetConnection() {
        if (mInput != null)
        {
            try { mInput.close(); } catch (Exception e) {}
            mInput = null;
        }

        if (mOutput != null) {
            try { mOutput.close(); } catch (Exception e) {}
            mOutput = null;
        }

        if (mBlueToothSocket != null) {
            try {mBlueToothSocket.close(); } catch (Exception e) {}
            mBlueToothSocket = null;
        }
    }

}
