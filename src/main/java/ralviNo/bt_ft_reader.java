package ralviNo;

import android.os.Handler;

import com.belbeRio.readerdk.deviceconnect.AndroidBlueToothDeviceConnect;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * A Bluetooth (RFCOMM) reader: CCID messages over the socket's streams.
 */
public class bt_ft_reader extends ft_reader {

    public bt_ft_reader(InputStream in, OutputStream out) {
        attach(new AndroidBlueToothDeviceConnect(in, out));
    }

    /**
     * The handler gets what=DK.CARD_STATUS with arg1 DK.CARD_PRESENT or DK.CARD_ABSENT when a
     * card goes in or out.
     */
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
}
