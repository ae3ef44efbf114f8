// Stand-in for the BYH03 weight and height scale ("MyScale"): service 0xFFE0, readings notified on 0xFFE1 with the
// weight in 0.01 kg at bytes 3-4 and the height in cm at bytes 7-8, both big-endian.
package com.britevan.oni.devices;

import android.bluetooth.BluetoothGattCharacteristic;

import java.util.UUID;

public class HeightScale extends BleDevice {
    private final BluetoothGattCharacteristic data;

    public HeightScale() {
        super("MyScale", "00:09:1F:80:00:05", UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb"));
        data = characteristic("0000ffe1-0000-1000-8000-00805f9b34fb",
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY);
    }

    public void measure(double kilograms, int centimetres) {
        int weight = (int) Math.round(kilograms * 100);
        send(data, bytes(0, 0, 0, weight >> 8, weight, 0, 0, centimetres >> 8, centimetres));
    }
}
