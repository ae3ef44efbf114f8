package rd.nalib;

import android.bluetooth.BluetoothDevice;
import android.hardware.usb.UsbDevice;

/**
 * A reader found by a scan. Type 1 is USB, 2 Bluetooth, 3 BLE. The map name is what the list
 * shows and what selectReaderNA takes: the Bluetooth name, or the USB product name with a
 * number from the second reader of a scan on.
 */
public class DeviceReader {
    private final int type;
    private final String deviceName;
    private final String mapName;
    private UsbDevice usbDevice;
    private BluetoothDevice bluetoothDevice;

    public DeviceReader(UsbDevice device, int type, int index) {
        this.type = type;
        this.usbDevice = device;
        String name = device.getProductName();
        deviceName = name != null ? name : device.getDeviceName();
        mapName = index == 0 ? deviceName : deviceName + " (" + (index + 1) + ")";
    }

    public DeviceReader(BluetoothDevice device, int type) {
        this.type = type;
        this.bluetoothDevice = device;
        String name = device.getName();
        deviceName = name != null ? name : "UnknownDevice";
        mapName = deviceName;
    }

    public int getType() {
        return type;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getMapName() {
        return mapName;
    }

    public UsbDevice getUsbDevice() {
        return usbDevice;
    }

    public BluetoothDevice getBluetoothDevice() {
        return bluetoothDevice;
    }
}
