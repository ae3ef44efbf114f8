// Stand-in for the USB host link to a smart-card reader, which can't be had here: Robolectric's UsbDeviceConnection
// shadow, extended so that bulk transfers reach a stand-in CcidCardReader (OUT: a CCID message to the reader; IN: the
// reader's next reply) and getSerial() gives the reader's serial number. plant() puts the reader on the USB bus as a
// device with one smart-card interface (class 11: bulk OUT 02, bulk IN 82, interrupt 83) that the app may use.
// Tests name it in @Config(shadows = ...).
package com.britevan.oni.devices;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

@Implements(UsbDeviceConnection.class)
public class UsbCardReaderShadow extends ShadowUsbDeviceConnection {
    private static final Map<String, CcidCardReader> READERS = new HashMap<>();

    @RealObject
    private UsbDeviceConnection realConnection;
    private final ByteArrayOutputStream outgoing = new ByteArrayOutputStream();
    private final ArrayDeque<byte[]> incoming = new ArrayDeque<>();

    /** Plugs the reader in (device name like "/dev/bus/usb/001/002"), with the app's permission to use it. */
    public static UsbDevice plant(final CcidCardReader reader, String deviceName) {
        UsbInterface ccid = new UsbInterface(0, 0, "CCID", UsbConstants.USB_CLASS_CSCID, 0, 0);
        ccid.setEndpoints(new Parcelable[]{
                new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x82, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x83, UsbConstants.USB_ENDPOINT_XFER_INT, 8, 24)});
        UsbConfiguration configuration = new UsbConfiguration(1, "CCID", 0x80, 50);
        configuration.setInterfaces(new Parcelable[]{ccid});
        UsbDevice device = new UsbDevice.Builder(deviceName, 0x096E, 0x0608, 0, 0, 0, reader.manufacturer,
                reader.name, "1.00", new UsbConfiguration[]{configuration}, reader.serial,
                false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return reader.serial;
                    }
                });
        READERS.put(deviceName, reader);
        UsbManager manager = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
        shadowOf(manager).addOrUpdateUsbDevice(device, true);
        return device;
    }

    @Resetter
    public static void reset() {
        READERS.clear();
    }

    private CcidCardReader reader() {
        UsbDevice device = ReflectionHelpers.getField(realConnection, "mDevice");
        return READERS.get(device.getDeviceName());
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        return bulkTransfer(endpoint, buffer, 0, length, timeout);
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        CcidCardReader reader = reader();
        if (reader == null) {
            return -1;
        }
        if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
            outgoing.write(buffer, offset, length);
            byte[] message = outgoing.toByteArray();
            if (message.length >= 10 && message.length >= 10 + CcidCardReader.dwLength(message)) {
                outgoing.reset();
                incoming.addAll(reader.process(message));
            }
            return length;
        }
        byte[] next = incoming.poll();
        if (next == null) {
            return -1; // nothing came before the timeout
        }
        int n = Math.min(next.length, length);
        System.arraycopy(next, 0, buffer, offset, n);
        if (n < next.length) {
            byte[] rest = new byte[next.length - n];
            System.arraycopy(next, n, rest, 0, rest.length);
            incoming.addFirst(rest);
        }
        return n;
    }

    @Implementation
    protected String getSerial() {
        CcidCardReader reader = reader();
        return reader != null ? reader.serial : null;
    }
}
