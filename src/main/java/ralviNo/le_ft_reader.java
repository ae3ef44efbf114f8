/*
 * Connects to a reader by MAC address through a Bluetooth device connection that the base class
 * takes over with attach. Card-status monitoring, serial, name and manufacturer queries are all
 * forwarded to the base class.
 */
package ralviNo;

import android.content.Context;
import android.os.Handler;

import com.belbeRio.readerdk.deviceconnect.AndroidBlueToothDeviceConnect;

/**
 * A BLE reader: CCID messages written to its GATT characteristic in 20-byte pieces and
 * notified back.
 */
public class le_ft_reader extends ft_reader {
    private final AndroidBlueToothDeviceConnect mBle;

    public le_ft_reader(String mac, Context context) throws Exception {
        mBle = new AndroidBlueToothDeviceConnect(mac, context);
        attach(mBle);
    }

    public void registerCardStatusMonitoring(Handler handler) throws FtBlueReadException {
        mConnect.IDeviceIctl("CardStatus", handler);
    }

    public int getSerialNum(byte[] buf, int[] len) {
        return serialInto(buf, len);
    }

    public String getReaderName() {
        return escapeOrUnknown(ESCAPE_READER_NAME);
    }

    public String getManufacturerName() {
        return escapeOrUnknown(ESCAPE_MANUFACTURER);
    }

    public void readerClose() {
        // The base close runs first; only then is the inner connection object disconnected and
        // closed, in that order.
        close();
        mBle.mBLE.disconnect();
        mBle.mBLE.close();
    }
}
