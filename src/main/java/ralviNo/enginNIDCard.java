/*
 * Reads a national ID card through a bound RDJavaCard reader and turns its contents into strings
 * and image streams. BindReader must succeed first: it checks a license and the reader's serial
 * number, and only then keeps the reader. ConnectCardNID then powers the card, selects the applet
 * and reads a four-character version. The load methods copy card data into the shared mcardBuffer
 * according to that version ("0002" or "0003"). The getters slice fixed offsets out of that
 * buffer, decode them with Cp874 and join text fields with '#'.
 */
package ralviNo;

import norviTo.DLX;
import norviTo.SSO;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.Random;

import rd.nalib.ConfigApp;

public class enginNIDCard {
	/**
	 * mcardBuffer layout: photo at 0..0x13FF, a 377-byte info area at DATA_BLOCK_1 (5120), a
	 * 160-byte area at DATA_BLOCK_2 (5497), 14 bytes at DATA_BLOCK_3 (5657), and the signature
	 * image from DATA_BLOCK_4 (5671).
	 */
	final int PHOTOSIZE = 0x1400;
	final int INFOSIZE = 0x179;
	final int DATA_BLOCK_0 = 0x0000;
    final int DATA_BLOCK_1 = PHOTOSIZE;
    final int DATA_BLOCK_2 = DATA_BLOCK_1 + INFOSIZE;
    final int DATA_BLOCK_3 = DATA_BLOCK_2 + 160;
    final int DATA_BLOCK_4 = DATA_BLOCK_3 + 14;
	
	SSO mSsoIn = new SSO();
	ConfigApp mConfigApp;
	String mDLXfilePath;
	
	
	String mReaderSN = null;
	Context mContext = null;
	
	//Initial Reader
	RDJavaCard mreader = null;
	
	
	/**
	 * Java charset name used by byteToAscii to decode every text field read from the card.
	 */
	String mCp874 = "Cp874";
	
	String appletAid = "A000000054480001";
	
	/**
	 * Stays "0000" until ConnectCardNID reads the card. For any value other than "0002" or "0003",
	 * every load method returns false.
	 */
	private String mcardVersion;
	/**
	 * Sized 0x1964 (6500) bytes. The highest write is the 270-byte read at DATA_BLOCK_3, which
	 * ends at 5927, so all copies fit.
	 */
	private byte[] mcardBuffer;
	
	public enginNIDCard() {
		appletAid = new String("A000000054480001");
		mcardBuffer = new byte[0x1964];
		mcardVersion = new String("0000");
	}
	
	/**
	 * Static twin of byteToAscii. It decodes with Cp874 and trims; if the charset is unsupported
	 * the result is "".
	 */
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

	public RDJavaCard.DEVICE getAttachDevice()
    {
    	if (mreader==null)
    		return null;
    	else
    		return mreader.getDeviceID();
    }
	
	/**
	 * Returns the date's epoch milliseconds plus 1..7 from rand7; for example, a time of 1000
	 * gives 1001..1007.
	 */
	long getToday(Date Today)
	{
		long Tick; 
                           
		Tick = Today.getTime();
		Tick = Tick + rand7();
		return Tick;
	}
                
	int rand4()
	{                   
		int min = 0;
		int max = 5;
		int ans = 0;
		Random rand = new Random();
		// nextInt(6) yields 0..5. The following % 5 maps 5 back to 0, so the result is 0..4 with 0
		// twice as likely as each other value.
		ans = rand.nextInt((max - min) + 1) + min;                      
		return  (ans % 5);
	}
                
	int rand7()
	{
		int[][] mAr = {
               	{4, 2, 3, 4, 5},
				{5, 1, 1, 2, 3},
				{4, 5, 6, 2, 1},
				{2, 3, 4, 5, 6},
				{0, 1, 7, 1 ,0},                        		
		};
		
		int ans = 0;
		// Redraws while the chosen cell is 0, so the result is always one of the nonzero table
		// values, 1..7.
		while( ans == 0)
			ans = mAr[rand4()%5][rand4()%5];
		
		return ans;
	}
                
	/**
	 * Returns 0 when the reader is accepted, -2 when LoadLIC fails and -1 for an unknown device
	 * type or a missing license file. Otherwise it returns IsValidCard's code.
	 */
	public int BindReader(Context xContext, RDJavaCard _reader)
    {                    
		int ret = -1;
    	// Passing null unbinds the current reader and reports success.
    	if (_reader==null)
        {
    		mreader = null;
            mReaderSN = null;
    		return 0;
        }
                        
		Log.i("athai","BindReader");
		mConfigApp = ConfigApp.getConfigApp();
		
		mDLXfilePath = mConfigApp.getDLJPath();
	    
        DLX mDLX = new DLX();
    	try {
            Log.i("athai","LoadLIC");
    		// Any nonzero LoadLIC result stops here with -2, before the serial number is read and
    		// without binding.
    		ret = mDLX.LoadLIC(mDLXfilePath,mConfigApp.getTailDLJ());
            Log.i("athai","LoadLIC : " + ret);
    		if (ret != 0)
                return -2;
    		// Spaces are stripped so the serial checked here matches the one getReaderSN returns.
    		mReaderSN = _reader.getSerialNum().replaceAll(" ", "");
            Log.i("athai","getSerialNum = "+ mReaderSN);
            Log.i("athai","IsValidCard");
    		
    		if (_reader.getDeviceID() == RDJavaCard.DEVICE.BT_DEVICE)
    		{
    			ret = mDLX.IsValidCard(mReaderSN);
    		}
    		else if (_reader.getDeviceID() == RDJavaCard.DEVICE.USB_DEVICE)
    		{
    			ret = mDLX.IsValidCard(mReaderSN);
    		}
    		else if (_reader.getDeviceID() == RDJavaCard.DEVICE.BTLE_DEVICE)
    		{
    			ret = mDLX.IsValidCard(mReaderSN);
    		}
    		else
    			ret = -1;
    		
                            
			Log.i("athai","IsValidCard : " + ret);

        } catch (FileNotFoundException e) {
			e.printStackTrace();
			return -1;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		
		// Only a 0 result replaces mreader and mContext, so a failed bind leaves any previously
		// bound reader in place.
		if (ret == 0)
        {
    		mreader = _reader;
            mContext = xContext;
        }
		return ret;
	}

    /**
     * Returns -3 with no bound reader, -16 if power-on fails, -7 if SELECT does not answer 90xx
     * and -8 if the version read fails. It returns 0 once mcardVersion is set.
     */
    public int ConnectCardNID()
    {
        if (mreader==null)
            return (-3);

        if (!mreader.cardConnect())
            return (-16);

        int resCode = mreader.selectFM("A000000054480001");//ตรวจดูว่ามี applet เป็น appletAid  หรือไม่
        //check swl 0x9000
        if( (resCode & 0xff00) != 0x9000)
            return (-7);

        //read version data block 0 , Offset 0 แล้ว ตรวจเช็ค hex.2 hex.3 ว่าเป็น version อะไร "0002" or "0003"
        byte[] bytesVersion = mreader.read(0,0,4);
        if (bytesVersion==null)
            return (-8);

        // Four ASCII bytes such as '0','0','0','3' become "0003", which later selects the card
        // layout.
        mcardVersion = byteToAscii(bytesVersion);
        return 0;

    }

    public boolean isPowerOn()
    {
        if (mreader!=null)
            return mreader.isPowerOn();
        else
            return false;
    }

    /**
     * Probes the reader by powering the card on and off: -1 when unbound, -2 when power-on fails.
     */
    public int IsConnectReader()
    {
        if (mreader==null)
            return (-1);

        if (!mreader.cardConnect())
            return (-2);

        mreader.cardDisconnect();
        return (0);

    }
    
    /**
     * Requires a reader bound by BindReader; mreader is used here without a null check, as in
     * getReaderSN and DisconnectNID.
     */
    public int getLastStatus()
	{
		return mreader.getLastStatus();
	}

    public String getReaderSN()
    {
        return mreader.getSerialNum().replaceAll(" ", "");
    }

    public void DisconnectNID()
    {
        mreader.cardDisconnect();
    }

    /**
     * For "0002" it reads 5118 bytes from block 1 at 0x17d; for "0003" it reads 5120 bytes from
     * block 0 at 0x17b. Both copy to buffer offset 0, and any exception yields false.
     */
    protected boolean loadPhoto()
    {
        try {

            //checkversion
            if (mcardVersion.contentEquals("0002"))
            {
                //mcardVersion = 0002
                byte[] bytesPhoto = mreader.read(1,0x017d, 0x13fe);
                if (bytesPhoto==null)
                    return false;

                System.arraycopy(bytesPhoto, 0, mcardBuffer, 0, bytesPhoto.length);
                return true;

            }
            else if (mcardVersion.contentEquals("0003"))
            {
                //mcardVersion == 0003
                byte[] bytesPhoto = mreader.read(0,0x017b, PHOTOSIZE);
                if (bytesPhoto==null)
                    return false;

                System.arraycopy(bytesPhoto, 0, mcardBuffer, 0, bytesPhoto.length);
                return true;
            }
            return false;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return false;

    }

    /**
     * Fills the info areas of mcardBuffer. A null read at any step returns false at once, leaving
     * earlier areas already overwritten.
     */
    private boolean loadAllData()
    {
        if (mcardVersion.contentEquals("0002"))
        {
            //mcardVersion = 0002
            byte[] bytesInfo0 = mreader.read(1,0, INFOSIZE);
            if (bytesInfo0==null)
                return false;
            System.arraycopy(bytesInfo0, 0, mcardBuffer, PHOTOSIZE, bytesInfo0.length);

            // On "0002" cards the second area holds only 150 bytes, read from block 0 at offset 4.
            byte[] bytesInfo1 = mreader.read(0,0x0004, 0x0096);  //start offset at block0
            if (bytesInfo1==null)
                return false;
            System.arraycopy(bytesInfo1, 0, mcardBuffer, DATA_BLOCK_2, bytesInfo1.length);

            return true;

        }
        else if (mcardVersion.contentEquals("0003"))
        {
            //mcardVersion == 0003
            byte[] bytesInfo0 = mreader.read(0,0, INFOSIZE);
            if (bytesInfo0==null)
                return false;
            System.arraycopy(bytesInfo0, 0, mcardBuffer, PHOTOSIZE, bytesInfo0.length);

            // On "0003" cards, the card offsets used here equal the buffer offsets they are copied
            // to.
            byte[] bytesInfo1 = mreader.read(0,DATA_BLOCK_2,0xa0);
            if (bytesInfo1==null)
                return false;
            System.arraycopy(bytesInfo1, 0, mcardBuffer, DATA_BLOCK_2, bytesInfo1.length);

            // 270 bytes covers DATA_BLOCK_3's 14 bytes plus the 256 bytes at DATA_BLOCK_4 that
            // getRegSignPhoto copies.
            byte[] bytesInfo2 = mreader.read(0,DATA_BLOCK_3,0x010e);
            if (bytesInfo2==null)
                return false;
            System.arraycopy(bytesInfo2, 0, mcardBuffer, DATA_BLOCK_3, bytesInfo2.length);

            return true;
        }
        return false;
    }

    public String getNIDVersion(){
        return mcardVersion;
    }

    /**
     * Reads the 13-byte number straight from the card, not from mcardBuffer, using block 1 unless
     * the version is "0003".
     */
    public String getNID()
    {
        int block = 1;
        if (mcardVersion.contentEquals("0003"))
            block = 0;

        byte[] bytesNID = mreader.read(block,0x04, 0x0D);
        if (bytesNID==null)
            return null;

        return byteToAscii(bytesNID);
    }

    String byteToAscii(byte [] ab_buffer)
    {
        String ret = "";
        try {
                                                
            ret = new String( ab_buffer, mCp874);

        }
        catch (UnsupportedEncodingException e)
        {}
        return ret.trim();
    }



    public String getAllData()
    {
        //ดึง ข้อมูลของ ตัวลงตัวการ์ด มาทั้งหมด แล้วจะ return ข้อมูล เป็น String
        if (!loadAllData())
            return null;

        // Offset/length pairs relative to DATA_BLOCK_1, so 0x04,0x0D copies buffer bytes
        // 5124..5136. The -1,-1 pair instead copies 150 bytes from DATA_BLOCK_2.
        int[] ofsfields = { 0x04,0x0D,
                0x11,0x64,
                0x75,0x64,
                -1,-1,
                0xe1,0x1,
                0xd9,0x8,
                0xf6,0x64,
                0x167,0x8,
                0x16f,0x8};

        String resultData = "";
        byte[] bytes;

        //offset fmt: (<offset><len>)
        for (int i=0; i<ofsfields.length; i+=2 )
        {
            int ofs = ofsfields[i];
            int len = ofsfields[i+1];
            if ((ofs==-1) && (len==-1))
            {
                bytes = new byte[0x0096];
                System.arraycopy(mcardBuffer, DATA_BLOCK_2, bytes, 0, bytes.length);
            }
            else
            {
                bytes = new byte[len];
                System.arraycopy(mcardBuffer, DATA_BLOCK_1+ofs, bytes, 0, bytes.length);
            }

            String strtmp = byteToAscii(bytes);

            // The separator goes before every field except the first, so nine fields give eight
            // '#'.
            if (i>0) {
                resultData += "#";
            }
            resultData += strtmp;
        }

        return resultData;

    }

    public InputStream getOwnerCardPhoto()
    {
        if (!loadPhoto())
            return null;

        // Copies the full PHOTOSIZE (5120) bytes from the start of the buffer.
        byte[] bytes = new byte[PHOTOSIZE];
        System.arraycopy(mcardBuffer, 0, bytes, 0, bytes.length);

        return new ByteArrayInputStream(bytes);
    }

    /**
     * Reloads the info blocks with loadAllData first, as getNIDAllDataRD does.
     */
    public String getNIDExtraDataRD(){

        //0x00. len=0x04  (block 0);
        //0xe2. len=0x014 ;
        //0x15a. len=0x0d ;
        //0x177. len=0x02. (block 0)

        if (!loadAllData()) {
            return null;
        }

        // Each row is offset, length and base area.
        int[][] ofsfields =
        {
            { 0x00,0x04, DATA_BLOCK_1},
            { 0xe2, 0x14, DATA_BLOCK_1},
            { 0x15a, 0x0d, DATA_BLOCK_1},
            { 0x177 ,0x02, DATA_BLOCK_1},

            { 0x00, 0x0E, DATA_BLOCK_3},

        };
        String resultData = "";
        byte[] bytes;

        //offset fmt: (<offset><len>)
        for (int i=0; i<ofsfields.length; i++ )
        {
            int ofs = ofsfields[i][0];
            int len = ofsfields[i][1];
            int blk = ofsfields[i][2];
            bytes = new byte[len];

            // On any version other than "0003" the array stays zero-filled, which Cp874 decodes to
            // NUL characters that trim() removes, so the field is "".
            if (mcardVersion.contentEquals("0003")) {
                System.arraycopy(mcardBuffer, blk + ofs, bytes, 0, bytes.length);
            }
            String strtmp = byteToAscii(bytes);

            if (i>0){
                resultData += "#";
            }
            resultData += strtmp;
        }
        return resultData;
    }

    public String getNIDAllDataRD(){
       //ดึง ข้อมูลของ ตัว การ์ด มาทั้งหมด แล้วจะ return ข้อมูลเป็น String


        if (!loadAllData()){
            return null;
        }

        // Ten rows give ten '#'-joined fields; the last is the 14 bytes at DATA_BLOCK_3.
        int [][] ofsfields=
        {
                {0x04, 0x0d, DATA_BLOCK_1},
                {0x011,0x64,DATA_BLOCK_1},
                {0x075,0x64,DATA_BLOCK_1},
                {-1,-1, DATA_BLOCK_2},
                {0xe1, 0x01,DATA_BLOCK_1},
                {0xd9, 0x08,DATA_BLOCK_1},
                {0xf6, 0x64, DATA_BLOCK_1},
                {0x167, 8, DATA_BLOCK_1},
                {0x16f, 8, DATA_BLOCK_1},
                {0x00, 0x0E, DATA_BLOCK_3},

        };

        String resultData = "";
        byte[]bytes;

        //offset fmt: (<offset><len>)
        for (int i=0; i<ofsfields.length; i++)
        {
            int ofs = ofsfields[i][0];
            int len = ofsfields[i][1];
            int blk = ofsfields[i][2];

            // This row copies 160 bytes from DATA_BLOCK_2 whatever the version; the other rows
            // copy only on "0003".
            if ((ofs==-1) && (len==-1)) {
                bytes = new byte[0xa0];
                System.arraycopy(mcardBuffer, DATA_BLOCK_2, bytes, 0, bytes.length);
            }
            else {
                bytes = new byte[len];


                if (mcardVersion.contentEquals("0003")) {
                    System.arraycopy(mcardBuffer, blk + ofs, bytes, 0, bytes.length);
                }
            }

            String strtmp = byteToAscii(bytes);
            if (i>0)
            {
                resultData += "#";
            }
            resultData += strtmp;
        }

        return resultData;
    }

    public InputStream getRegSignPhoto(){
        //ดึงข้อมูล รูปถ่าย ลายเซ็น ณ.สถานที่ ลงตัว

        if (!loadAllData())
            return null;

        // Copies the 256 bytes that loadAllData read after DATA_BLOCK_3.
        byte[] bytes = new byte[0x100];

        System.arraycopy(mcardBuffer, DATA_BLOCK_4, bytes, 0, bytes.length);

        // Starting at length-2 keeps bytes[i+1] inside the array. The scan stops at index 128; i
        // ends just past a found marker, or at 128 if none is found.
        int i = bytes.length-2;

        // look for the JPEG end marker 0xFF 0xD9
        while( i > 0x80)
        {
            if ((bytes[i] == (byte)0xFF) && (bytes[i+1] == (byte)0xD9))
            {
                i+=2;
                break;
            }
            --i;
        }

        if (i > 1024)
        {
            // fill trailing spaces alternately with 'R' and 'D'
            while (true)
            {
                if ((i < bytes.length) && (bytes[i] == 0x20))   // ' '
                {
                    bytes[i] = 0x52;    // 'R'
                    i++;
                }
                if ((i >= bytes.length) || (bytes[i] != 0x20))
                    break;
                bytes[i] = 0x44;    // 'D'
                i++;
            }
        }

        // The stream always covers the whole 256-byte copy, whatever position the scan reached.
        return new ByteArrayInputStream(bytes);
    }
}
