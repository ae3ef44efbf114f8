/*
 * Runs the same card-reading flow as AutoReadNID_BT, but over a BLE transport. DoAttachBT attaches
 * the device to the static le_RDJavaCard along with the activity, registers leHandler for card
 * status messages, and binds the engine through DLJWork, falling back to DLY_Retry when binding
 * returns -2. Reads need PowerOn first; they report failures as "-4" or "-6" strings, or as
 * two-byte arrays from readPhoto. These statics belong to this class alone, so it keeps its own
 * engine and transports, apart from AutoReadNID_BT's.
 */
package rd.nalib;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.belbeRio.readerdk.Tool.DK;

import ralviNo.FtBlueReadException;
import ralviNo.RDJavaCard;
import ralviNo.bt_RDJavaCard;
import ralviNo.enginNIDCard;
import ralviNo.le_RDJavaCard;
import ralviNo.usb_RDJavaCard;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

class AutoReadNID_BTLe {
    /**
     * Overwritten by each constructor, so getAutoReadNID returns the latest instance, or null
     * before any is built.
     */
    private static AutoReadNID_BTLe mthis;
    public static Thread mDLYThread = null;
    public static DLY_Retry mDLYNID = null;
    /*
     * Master enginNIDCard Variable
     * */
    private static usb_RDJavaCard mCard_USB = new usb_RDJavaCard();
    private static bt_RDJavaCard mCard_BT = new bt_RDJavaCard();
    private static le_RDJavaCard mCard_Le = new le_RDJavaCard();
    private static enginNIDCard mNID = new enginNIDCard();
    /**
     * Becomes true after DLJWork binds successfully and is not reset in this class.
     */
    public boolean flag = false;
    /**
     * DLJWork's attempt counter: 0 after an early return and 3 after two -2 results.
     */
    public int count = 0;
    Activity activity;
    Context fileContext;
    private String mDefaultRawData = "unknown########## ########## ##########";
    private String mRawData = mDefaultRawData;

    // Card status messages from the BLE reader; nothing is done with them yet
    private final Handler leHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The no-argument Handler constructor binds to the Looper of the thread that creates
            // the instance, so messages from registerCardStatusMonitoring are handled on that
            // thread.
            switch (msg.what) {
                case DK.CARD_STATUS:
                    break;
                default:
                    break;
                case 57346:
                    if (msg.arg1 == 1) {
                    } else {
                    }
                    break;
            }
        }
    };

    /**
     * Stores the application context for BindReader and the activity for AttachDevice and
     * DLY_Retry; the ConfigApp reference is local and dropped.
     */
    public AutoReadNID_BTLe(Activity activity) {
        this.fileContext = activity.getApplicationContext();
        this.activity = activity;
        mthis = this;
        ConfigApp mConfigApp = ConfigApp.getConfigApp();
    }

    public static AutoReadNID_BTLe getAutoReadNID() {
        return mthis;
    }

    /**
     * Checks this class's static transports in the order USB, classic Bluetooth, BLE, and returns
     * null when none has a device attached.
     */
    public static RDJavaCard getRDJavaCard() {
        if (mCard_USB.GetAttachDevice() != null) {
            return mCard_USB;
        } else if (mCard_BT.GetAttachDevice() != null) {
            return mCard_BT;
        } else if (mCard_Le.GetAttachDevice() != null) {
            return mCard_Le;
        } else {
            return null;
        }
    }

    public le_RDJavaCard getmCard_Le() {
        return mCard_Le;
    }

    /**
     * Returns ConnectCardNID's result unchanged, 0 meaning connected.
     */
    public int PowerOn() {
        int res = mNID.ConnectCardNID();
        if (res != 0) {
            return res;
        } else {
            return 0;
        }
    }

    /**
     * Caches and returns the full record on success; "-4" means not powered, and "-6" means
     * getAllData threw or returned null.
     */
    String readData() {
        boolean PowerOn = mNID.isPowerOn();

        if (PowerOn) {
            try {
                String AllData = mNID.getAllData();
                AllData = AllData.replace("#", "#");
                mRawData = AllData;
                return mRawData;
            } catch (Exception e) {
                return "-6";
            }
        } else {
            return "-4";
        }
    }

    /**
     * Rebuilds the record by splitting on '#' and rejoining. Inner empty fields survive, but
     * trailing ones are lost: "X##Y#" becomes "X##Y". Returns "-6" on a null record or any
     * exception, and "-4" without power.
     */
    String readDataExtra() {
        boolean PowerOn = mNID.isPowerOn();
        int i;

        if (PowerOn) {
            try {
                String AllExtra = mNID.getNIDAllDataRD();

                if (AllExtra == null) return "-6";

                AllExtra = AllExtra.replace("#", "#");
                String[] Extra = AllExtra.split("#");

                mRawData = "";

                for (i = 0; i < Extra.length; i++) {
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

    /**
     * Returns and caches only the trimmed first field of the record; for example, " 42 #rest"
     * yields "42".
     */
    String readNumber() {
        boolean PowerOn = mNID.isPowerOn();

        if (PowerOn) {
            try {
                String AllData = mNID.getAllData();
                AllData = AllData.replace("#", "#");
                String[] mAllData = AllData.split("#");

                for (int i = 0; i < mAllData.length; i++) {
                    mAllData[i] = mAllData[i].trim();
                }

                mRawData = mAllData[0];
                return mRawData;
            } catch (Exception e) {
                return "-6";
            }
        } else {
            return "-4";
        }
    }

    /**
     * Buffers the whole photo stream in 16384-byte reads. Without power it returns {0x45, -4};
     * with a null stream or an IOException it returns {0x45, -5}.
     */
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
                return new byte[]{0x45, -5};
            } catch (IOException e) {
                e.printStackTrace();
                return new byte[]{0x45, -5};
            }
        }

        return new byte[]{0x45, -4};
    }

    /**
     * Checks the status with the card disconnected and reconnects only if it had been powered.
     * DK.RETURN_ERROR is mapped to -3.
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

    /**
     * 0 when DisconnectNID completes, -5 when it throws.
     */
    int PowerOff() {
        try {
            mNID.DisconnectNID();
            return 0;
        } catch (Exception ex) {
            return -5;
        }
    }

    /**
     * Returns -3 for a null device or a failed AttachDevice. Unlike the classic path, any attached
     * device, even the same one, is dropped after BindReader is called with null.
     */
    public int DoAttachBT(BluetoothDevice deviceNew) {
        if (deviceNew == null) {
            return -3;
        }

        BluetoothDevice currentAttachDevice = mCard_Le.GetAttachDevice();

        if (currentAttachDevice != null) {
                /* Detach Previous and Attach New*/
            mNID.BindReader(fileContext, null);
            mCard_Le.DeattachDevice();
        }

        if (mCard_Le.AttachDevice(deviceNew, activity)) {
            try {
                // Monitoring is registered before binding; a FtBlueReadException here is only
                // printed, so binding still goes ahead.
                mCard_Le.registerCardStatusMonitoring(leHandler);
            } catch (FtBlueReadException e) {
                e.printStackTrace();
            }
            int DLJW = DLJWork(deviceNew);

            // Only a -2 from binding runs Embed and the download; a "02" result gets one more
            // DLJWork, and any other result returns the first -2.
            if (DLJW == -2) {
                mDLYNID = new DLY_Retry(activity);
                mDLYNID.Embed();
                String resStatus = mDLYNID.run();
                if (resStatus.compareTo("02") == 0) {
                    return DLJWork(deviceNew);
                }
                return DLJW;
            } else {
                return DLJW;
            }
        }
        return -3;
    }

    /**
     * Detaches the BLE device and then resets the connection, leaving the engine's binding as is.
     */
    public void DeAttach() {
        mCard_Le.DeattachDevice();
        mCard_Le.resetConnection();
    }

    /**
     * Binds the engine to mCard_Le at most twice and repeats only after -2. A result of 0 sets
     * flag, any other code returns immediately, and two -2 results return -2.
     */
    public int DLJWork(BluetoothDevice device) {
        count = 1;

        while (count <= 2) {
            int nRes = mNID.BindReader(fileContext, mCard_Le);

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
