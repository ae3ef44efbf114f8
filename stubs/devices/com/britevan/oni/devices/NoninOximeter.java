// Stand-in for the Nonin 3230 pulse oximeter: Nonin oximetry service, readings notified on its continuous
// oximetry characteristic with SpO2 at byte 7 and the pulse rate at bytes 8-9 (big-endian).
package com.britevan.oni.devices;

import android.bluetooth.BluetoothGattCharacteristic;

import java.util.UUID;

public class NoninOximeter extends BleDevice {
    private final BluetoothGattCharacteristic oximetry;

    public NoninOximeter() {
        super("Nonin3230_501234567", "00:1C:05:80:00:06", UUID.fromString("46a970e0-0d5f-11e2-8b5e-0002a5d5c51b"));
        oximetry = characteristic("0aad7ea0-0d60-11e2-8e3c-0002a5d5c51b", BluetoothGattCharacteristic.PROPERTY_NOTIFY);
    }

    public void measure(int spo2, int pulse) {
        send(oximetry, bytes(10, 0, 0, 0, 0, 0, 0, spo2, pulse >> 8, pulse));
    }
}
