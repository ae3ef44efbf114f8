// Stand-in for the Beurer BF700 scale: service 0xFFE0, commands written to and answers notified on 0xFFE1. It
// answers the start command with F6 00 27, then expects F7 46 and sends the weight as F7 58 .. in 0.05 kg steps.
package com.britevan.oni.devices;

import android.bluetooth.BluetoothGattCharacteristic;

import java.util.Arrays;
import java.util.UUID;

public class BeurerScale extends BleDevice {
    private final BluetoothGattCharacteristic data;

    public BeurerScale() {
        super("BF700", "00:09:1F:80:00:04", UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb"));
        data = characteristic("0000ffe1-0000-1000-8000-00805f9b34fb",
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        characteristic("0000ffe2-0000-1000-8000-00805f9b34fb", BluetoothGattCharacteristic.PROPERTY_WRITE);
    }

    public void measure(double kilograms) {
        send(data, bytes(0xF6, 0x00, 0x27));
        if (!Arrays.equals(data.getValue(), bytes(0xF7, 0x46))) {
            throw new IllegalStateException("BF700: the app did not ask for the weight");
        }
        int raw = (int) Math.round(kilograms / 0.05);
        send(data, bytes(0xF7, 0x58, 0x00, raw >> 8, raw));
    }
}
