/*
 * Binds a USB smart-card reader to the card engine and reads the card through it. The USB card
 * wrapper and the engine are static, so every instance shares one attached device. DoAttachUSB
 * attaches a device and binds it through DLJWork, which tries twice when binding returns -2.
 * Binding a newly attached device first unbinds any earlier one. If both tries fail, a retry
 * dialog may allow one more round. Reads expect PowerOn to have succeeded: string reads give "-4"
 * when the card is not powered and "-6" on failure, and readPhoto gives a two-byte array whose
 * second byte is that code.
 */
package rd.nalib;

import android.app.Activity;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.belbeRio.readerdk.Tool.DK;

import ralviNo.enginNIDCard;
import ralviNo.usb_RDJavaCard;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The USB twin of AutoReadNID_BT: a USB smart-card reader bound through enginNIDCard.
 */
class AutoReadNID {
    /**
     * Replaced with a new dialog each time binding still gives -2 after both tries.
     */
    public static DLY_Retry mDLYNID = null;
    private static usb_RDJavaCard mCard_USB = new usb_RDJavaCard();
    private static enginNIDCard mNID = new enginNIDCard();

    /**
     * flag becomes true after a successful bind and is never reset here. count holds the current
     * bind attempt and returns to 0 once binding ends with a result other than -2.
     */
    public boolean flag = false;
    public int count = 0;
    private String mRawData = "unknown########## ########## ##########";
    Activity activity;
    Context fileContext;
    UsbManager mUsbManager;

    public AutoReadNID(Activity activity) {
        this.fileContext = activity.getApplicationContext();
        this.activity = activity;
        mUsbManager = (UsbManager) fileContext.getSystemService(Context.USB_SERVICE);
        ConfigApp.getConfigApp();
    }

    public int PowerOn() {
        return mNID.ConnectCardNID();
    }

    /**
     * Splitting on "#" and joining again returns the engine's text minus trailing empty fields,
     * which String.split drops. For example, "a#b##" gives ["a","b"] and then "a#b".
     */
    String readDataExtra() {
        if (mNID.isPowerOn()) {
            try {
                String AllExtra = mNID.getNIDAllDataRD();

                if (AllExtra == null) return "-6";

                String[] Extra = AllExtra.split("#");

                mRawData = "";

                for (int i = 0; i < Extra.length; i++) {
                    if (i != (Extra.length - 1)) {
                        mRawData += Extra[i] + "#";
                    } else {
                        mRawData += Extra[i];
                    }
                }

                return mRawData;
            } catch (Exception e) {
                return "-6";
            }
        } else {
            return "-4";
        }
    }

    String readNumber() {
        if (mNID.isPowerOn()) {
            try {
                // Only the first "#" field is kept, trimmed: " 123 #x" gives "123". A null result
                // throws, which is caught and returned as "-6".
                String[] mAllData = mNID.getAllData().split("#");
                mRawData = mAllData[0].trim();
                return mRawData;
            } catch (Exception e) {
                return "-6";
            }
        } else {
            return "-4";
        }
    }

    byte[] readPhoto() {
        if (mNID.isPowerOn()) {
            try {
                InputStream pic = mNID.getOwnerCardPhoto();

                if (pic != null) {
                    ByteArrayOutputStream buffer = new ByteArrayOutputStream();

                    int nRead;
                    byte[] data = new byte[16384];

                    while ((nRead = pic.read(data, 0, data.length)) != -1) {
                        buffer.write(data, 0, nRead);
                    }
                    buffer.flush();

                    return buffer.toByteArray();
                }
                // The second byte is the code: -5 when there is no photo stream or reading fails,
                // and -4 (below) when the card is not powered.
                return new byte[]{0x45, -5};
            } catch (IOException e) {
                e.printStackTrace();
                return new byte[]{0x45, -5};
            }
        }

        return new byte[]{0x45, -4};
    }

    /**
     * The card is powered off while the last status is read and then powered on again, ignoring
     * PowerOn's result. DK.RETURN_ERROR is reported as -3, and any other status is returned as it
     * is.
     */
    int isCardInsertTA() {
        boolean flagPower = false;

        if (mNID.isPowerOn()) {
            PowerOff();
            flagPower = true;
        }

        int status = mNID.getLastStatus();

        if (flagPower) PowerOn();

        if (status == DK.RETURN_ERROR) status = -3;

        return status;
    }

    String getSerialNumber() {
        return mNID.getReaderSN();
    }

    int PowerOff() {
        try {
            mNID.DisconnectNID();
            return 0;
        } catch (Exception ex) {
            return -5;
        }
    }

    public int DoAttachUSB(UsbDevice deviceNew) {
        if (deviceNew == null) {
            return -3;
        }

        // The engine is unbound from the old device (BindReader with null) before that device is
        // detached.
        if (mCard_USB.GetAttachDevice() != null) {
            /* Detach Previous and Attach New*/
            mNID.BindReader(fileContext, null);
            mCard_USB.DeattachDevice();
        }

        if (mCard_USB.AttachDevice(mUsbManager, deviceNew)) {
            int DLJW = DLJWork();

            // -2 means both bind tries failed. Only when the dialog's run returns "02" is a second
            // round of two tries made; otherwise -2 is returned.
            if (DLJW == -2) {
                mDLYNID = new DLY_Retry(activity);
                mDLYNID.Embed();
                String resStatus = mDLYNID.run();
                if (resStatus.compareTo("02") == 0) {
                    return DLJWork();
                }
            }
            return DLJW;
        }
        return -3;
    }

    public void DeAttach() {
        mCard_USB.DeattachDevice();
    }

    /**
     * Binding is tried at most twice, and only -2 leads to another try. Example: -2 then 0 returns
     * 0 with count back at 0. Two -2 results leave count at 3 and return -2. Any other code is
     * returned at once.
     */
    public int DLJWork() {
        count = 1;

        while (count <= 2) {
            int nRes = mNID.BindReader(fileContext, mCard_USB);

            if (nRes == 0) {
                count = 0;
                flag = true;
                return 0;
            } else if (nRes != -2) {
                count = 0;
                return nRes;
            } else {
                count++;
            }
        }

        return -2;
    }
}
