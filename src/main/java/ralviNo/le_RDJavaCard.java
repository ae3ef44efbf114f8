/*
 * Implements RDJavaCard over a le_ft_reader attached by BluetoothDevice address, building APDUs
 * for SELECT, binary reads and GET RESPONSE. AttachDevice must succeed first, because most methods
 * use mreader without a null check. statusWord and data are shared by readBinary, selectFM and
 * getResponse: getResponse returns the cached data when the last status is 90xx and otherwise
 * sends GET RESPONSE. It must therefore follow the command whose status it depends on. read splits
 * a request into 248-byte chunks and stitches the replies together.
 */
package ralviNo;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import cyraren.Tool;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

public class le_RDJavaCard implements RDJavaCard {
    /**
     * Serial Port Profile UUID.
     */
    private static final UUID MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    protected le_ft_reader mreader;
    BluetoothDevice mDevice;
    BluetoothSocket mBlueToothSocket;
    InputStream mInput;
    OutputStream mOutput;

    private int statusWord;
    /**
     * Payload of the last readBinary reply, handed back by getResponse when the status is 90xx.
     */
    private byte[] data;

    static String byteToAscii2(byte [] ab_buffer)
    {
        String ret = "";
        try {

            ret = new String( ab_buffer, "Cp874");

        }
        catch (UnsupportedEncodingException e)
        {}
        return ret.trim();
    }

    @Override
    public DEVICE getDeviceID() {
        // Always reports BTLE_DEVICE, which BindReader accepts as a device type.
        return DEVICE.BTLE_DEVICE;
    }

    public BluetoothDevice GetAttachDevice()
    {
        return mDevice;
    }

    public boolean AttachDevice(BluetoothDevice xDevice, Context context)
    {
        try
        {
            // The reader is built from the device address; if construction throws, the old mDevice
            // and mreader stay unchanged.
            le_ft_reader xreader = new le_ft_reader(xDevice.getAddress(),context);
            mDevice = xDevice;
            mreader = xreader;
            statusWord = 0;

            return true;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return false;
        }
    }

    public void DeattachDevice()
	{
        if (mreader!=null) {
            mreader.close();
        }
    }

    @Override
    public String getManufacturerName() {
        if (mreader==null)
            return "ไม่มีข้อมูล";
        else
            return mreader.getManufacturerName();
    }
    
	public void registerCardStatusMonitoring(Handler mHandler) throws FtBlueReadException {
		mreader.registerCardStatusMonitoring(mHandler);
	}   

    @Override
    public String getReaderName() {
        if (mreader==null)
            return "ไม่มีข้อมูล";
        else

            return mreader.getReaderName();
    }

    @Override
    public String getSerialNum() {
    	Log.i("athai","getSerialNum");
        byte [] ab_buffer = new byte[128] ;
        int[] ai_actualLen = new int [1];

    	Log.i("athai","before getSerialNum()");
        // ai_actualLen[0] receives the number of valid bytes, and only those are converted. The
        // return code ret is logged but not checked.
        int ret =mreader.getSerialNum(ab_buffer,ai_actualLen);
    	Log.i("athai","after getSerialNum() = "+ ret);
        String sn = Tool.byte2HexStr(ab_buffer, ai_actualLen[0]);
              return sn;
    }

    
    /**
     * Needs an even-length hex string: each pair becomes one byte, so "A0" gives 10<<4 + 0 = 0xA0.
     * An odd length makes charAt(i+1) throw.
     */
    private byte[] convertHexToBytes(String string)
    {
        byte[]buff;
        int len = string.length();

        buff = new byte[len / 2];

        for (int i = 0; i < len; i += 2) {
            buff[i / 2] = (byte) ((Character.digit(string.charAt(i), 16) << 4)
                    + Character.digit(string.charAt(i+1), 16));
        }
    	return buff;
    }

    @Override
    public int getLastStatus() {
        try {
            // Any FtBlueReadException is turned into -1.
            return mreader.getCardStatus();
        } catch (FtBlueReadException e) {
            e.printStackTrace();
        }
        return -1;
    }
   
	@Override
    public int selectFM(String FileID)
    {
        byte[]bytesApplet = convertHexToBytes(FileID);
        // INS 164 (0xA4) with P1 0x04 selects by the application identifier bytes.
        CommandAPDU apdu = new CommandAPDU(0, 164, 0x04,0x00,bytesApplet);
        ResponseAPDU response = exchangeAPDU(apdu);
        if (response == null)
            return 0xFFFF;

        statusWord = response.getSW();
        // 61xx means xx response bytes are waiting. They are fetched with GET RESPONSE, and the
        // status of that exchange is returned (still 61xx if that exchange fails).
        if ((statusWord & 0xFF00) != 0x6100)
        {
            return  statusWord;
        }
        getResponse(statusWord&0xFF);
        return statusWord;
    }

    /* non-public */
    protected int readBinary(byte block, int offset, int length)
    {
        // The command data carries the block number and a one-byte length, so lengths above 255
        // would be truncated; read never asks for more than 248.
        byte[] bytes = new byte[2];
        bytes[0]=block;
        bytes[1]=(byte)(length);
        // Offset is split big-endian into P1/P2, for example 0x017d gives P1=0x01 and P2=0x7d.
        byte p1 = (byte)(offset >> 8);
        byte p2 = (byte)(offset & 0x0000FF);
        CommandAPDU apdu = new CommandAPDU(0x80,0xB0,p1,p2,bytes);
        {
            ResponseAPDU response = exchangeAPDU(apdu);
            if (response == null)
                return 0;

            statusWord = response.getSW();
            data = response.getData();
            return statusWord;
        }

    }

    private ResponseAPDU exchangeAPDU(CommandAPDU apdu)
    {
        byte[] cmdBuf = apdu.toBytes();
        int cmdBufLen = cmdBuf.length;

        // Replies are read into a 256-byte buffer. ai_res_apdu_len[0] receives the actual reply
        // length, which ResponseAPDU uses to split data from status.
        byte[]  ab_apdu_res = new byte[256];
        int[] ai_res_apdu_len = new int[2];

        try {
            mreader.transApdu(cmdBufLen,cmdBuf,ai_res_apdu_len,ab_apdu_res);
        } catch (FtBlueReadException e) {
            e.printStackTrace();
            return null;
        }
        ResponseAPDU res = new ResponseAPDU(ab_apdu_res,ai_res_apdu_len[0]);
        if (res.getSW()==0x0000) {
        }
        return res;
    }

    /* non-public */
    protected byte[] getResponse(int length)
    {
        // After a 90xx status the data is already cached from readBinary, so no GET RESPONSE is
        // sent.
        if ((statusWord & 0xFF00) == 0x9000)
            return data;
        // INS 192 (0xC0) with Le = length fetches the pending response bytes. statusWord is then
        // replaced by this exchange's status.
        CommandAPDU apdu = new CommandAPDU(0,192,0,0,length);

        ResponseAPDU response = exchangeAPDU(apdu);
        if (response == null)
            return null;
        statusWord = response.getSW();

        return response.getData();
    }

    @Override
    public byte[] read(int block,int offset,int length)
    {
        byte[]bytes;
        Date startphoto;
        int statusWord,readBytes;
        startphoto = new Date();

        bytes = new byte[length];

        // Chunks are 248 bytes. For length 5120: 5120/248 = 20 with remainder 160, so 21 chunks,
        // the last one 160 bytes. A length of 0 returns an empty array.
        int nBlocks = length/248;
        int bytesOffset = 0;

        boolean lastBlock = (length%248) > 0;
        if (lastBlock)
            nBlocks++;
        while (nBlocks-- > 0)
        {
            if (0 == nBlocks && lastBlock)
                readBytes = length%248;
            else
                readBytes = 248;
            statusWord = readBinary((byte)block, offset, readBytes);


            // Any status other than 61xx or 90xx aborts the whole read with null, discarding
            // chunks already read.
            if (((statusWord & 0xFF00) != 0x6100) && ((statusWord & 0xFF00) != 0x9000) )
            {
                return null;
            }



            if ((statusWord & 0xFF00) == 0x9000)
            {
                byte[] retval = getResponse(readBytes);
                System.arraycopy(retval, 0, bytes, bytesOffset, readBytes);

                bytesOffset += readBytes;
                offset += readBytes;
            }
            else
            {
                // With 61xx the card reports the available byte count in the low byte, and that
                // count, not readBytes, advances both offsets.
                int reportedBytes = statusWord&0xFF;
                byte[] retval = getResponse(reportedBytes);
                if (retval == null)
                    return null;
                System.arraycopy(retval, 0, bytes, bytesOffset, reportedBytes);

                bytesOffset += reportedBytes;
                offset += reportedBytes;
            }
        }




        DateFormat formatter = new SimpleDateFormat("ss.SSS");
        Date endPoto = new Date();
        // Timing is logged only for the photo lengths (5118, 5120) and text lengths (150, 160).
        if (length == 5118) {
            Log.i("Read", "ReadPhoto : " + formatter.format(endPoto.getTime() - startphoto.getTime()));
        } else if (length == 160) {
            Log.i("Read", "ReadText : " + formatter.format(endPoto.getTime() - startphoto.getTime()));
        } else if (length == 150) {
            Log.i("Read", "ReadText : " + formatter.format(endPoto.getTime() - startphoto.getTime()));
        } else if (length == 5120) {
            Log.i("Read", "ReadPhoto : " + formatter.format(endPoto.getTime() - startphoto.getTime()));
        }
        return bytes;
    }

    @Override
    public boolean cardConnect() {
        try {
           // Any non-negative PowerOn result counts as connected; an exception gives false.
           if ( mreader.PowerOn() >=0)
		       return true;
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

	/**
	 * Closes the reader and then each non-null stream and socket. Close errors are ignored, and
	 * each field is nulled.
	 */
	public void resetConnection() {
		
		if (mreader!=null)
			 mreader.readerClose();

		if (mInput!=null)
		{
			try {
				mInput.close();
			}
			catch (Exception e)
			{}
			mInput = null;
		}
		
		if (mOutput!=null)
		{
			try {
				mOutput.close();
			}
			catch (Exception e)
			{}
			mOutput = null;
		}
		
		if (mBlueToothSocket!=null)
		{
			try {
				mBlueToothSocket.close();
			}
			catch (Exception e)
			{}
			mBlueToothSocket = null;
		}
		

	}
}
