/*
 * Opens a USB smart-card reader. It finds the first interface of the smart-card class and that
 * interface's bulk IN and OUT endpoints, opens the device and claims the interface. It then hands
 * the base class a connection over those endpoints through attach. open must succeed before the
 * base class can exchange messages, and before getSerialNum returns anything but an empty string.
 * close releases the claimed interface before the base close. Names come from the device
 * descriptor, with a fixed fallback text when the device reports none.
 */
package ralviNo;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.belbeRio.readerdk.deviceconnect.AndroidUsbDeviceConnect;

/**
 * A USB CCID reader (interface class 11): CCID messages over the interface's bulk endpoints.
 */
public class usb_ft_reader extends ft_reader {
    private final UsbManager mManager;
    private final UsbDevice mDevice;
    private UsbDeviceConnection mConnection;
    private UsbInterface mInterface;

    public usb_ft_reader(UsbManager manager, UsbDevice device) {
        mManager = manager;
        mDevice = device;
    }

    /**
     * Each failure is thrown as FtBlueReadException, and 0 is returned only once attach has run.
     */
    public int open() throws FtBlueReadException {
        UsbEndpoint in = null;
        UsbEndpoint out = null;
        // The mInterface == null condition stops the search at the first matching interface. An
        // interface kept from an earlier call is reused without searching again.
        for (int i = 0; i < mDevice.getInterfaceCount() && mInterface == null; i++) {
            UsbInterface intf = mDevice.getInterface(i);
            if (intf.getInterfaceClass() == UsbConstants.USB_CLASS_CSCID) {
                mInterface = intf;
            }
        }
        if (mInterface == null) {
            throw new FtBlueReadException("no smart card interface");
        }
        // Interrupt and control endpoints are skipped. If several bulk endpoints share a
        // direction, the last one in the list wins.
        for (int i = 0; i < mInterface.getEndpointCount(); i++) {
            UsbEndpoint ep = mInterface.getEndpoint(i);
            if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                if (ep.getDirection() == UsbConstants.USB_DIR_IN) {
                    in = ep;
                } else {
                    out = ep;
                }
            }
        }
        if (in == null || out == null) {
            throw new FtBlueReadException("no bulk endpoints");
        }
        mConnection = mManager.openDevice(mDevice);
        if (mConnection == null) {
            throw new FtBlueReadException("cannot open " + mDevice.getDeviceName());
        }
        // The force flag lets the claim detach another driver bound to the interface. On failure
        // the connection is closed and nulled, so a later close() does not try to release it.
        if (!mConnection.claimInterface(mInterface, true)) {
            mConnection.close();
            mConnection = null;
            throw new FtBlueReadException("interface busy");
        }
        attach(new AndroidUsbDeviceConnect(mConnection, in, out));
        return 0;
    }

    @Override
    public void close() {
        // Releasing is attempted only while a connection from open is held; the field is cleared
        // after the base close.
        if (mConnection != null) {
            mConnection.releaseInterface(mInterface);
        }
        super.close();
        mConnection = null;
    }

    public String getManufacturerName() {
        String name = mDevice.getManufacturerName();
        return name != null ? name : "ไม่พบข้อมูล";
    }

    public String getReaderName() {
        String name = mDevice.getProductName();
        return name != null ? name : "ไม่พบข้อมูล";
    }

    public String getSerialNum() {
        // Before open or after close there is no connection, and the result is the empty string.
        String serial = mConnection != null ? mConnection.getSerial() : null;
        return serial != null ? serial : "";
    }
}
