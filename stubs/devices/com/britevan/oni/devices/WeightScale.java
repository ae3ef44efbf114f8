// Stand-in for the A&D UC-352BLE scale: Weight Scale service 0x181D, each weight indicated on 0x2A9D.
package com.britevan.oni.devices;

import android.bluetooth.BluetoothGattCharacteristic;

import java.util.UUID;

public class WeightScale extends BleDevice {
    private final BluetoothGattCharacteristic measurement;

    public WeightScale() {
        super("A&D_UC-352BLE", "00:09:1F:80:00:03", UUID.fromString("0000181d-0000-1000-8000-00805f9b34fb"));
        measurement = characteristic("00002a9d-0000-1000-8000-00805f9b34fb", BluetoothGattCharacteristic.PROPERTY_INDICATE);
    }

    /** Flags 0x01 = pounds in 0.01 lb steps, 0x00 = kilograms in 0.005 kg steps. */
    public void measure(double weight, boolean pounds) {
        int raw = (int) Math.round(weight / (pounds ? 0.01 : 0.005));
        send(measurement, bytes(pounds ? 1 : 0, raw, raw >> 8));
    }
}
