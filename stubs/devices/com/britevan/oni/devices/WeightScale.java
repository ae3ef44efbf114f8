// Stand-in for the A&D UC-352BLE scale: Weight Scale service 0x181D, each weight indicated on 0x2A9D, with the
// scale's time stamp when it keeps time.
package com.britevan.oni.devices;

import android.bluetooth.BluetoothGattCharacteristic;

import java.util.Arrays;
import java.util.Calendar;
import java.util.UUID;

public class WeightScale extends BleDevice {
    private final BluetoothGattCharacteristic measurement;
    private final boolean timeStamped;

    public WeightScale() {
        this(false);
    }

    public WeightScale(boolean timeStamped) {
        super("A&D_UC-352BLE", "00:09:1F:80:00:03", UUID.fromString("0000181d-0000-1000-8000-00805f9b34fb"));
        this.timeStamped = timeStamped;
        measurement = characteristic("00002a9d-0000-1000-8000-00805f9b34fb", BluetoothGattCharacteristic.PROPERTY_INDICATE);
    }

    /** Flags bit 0 = pounds in 0.01 lb steps (else kilograms in 0.005 kg steps), bit 1 = time stamp present. */
    public void measure(double weight, boolean pounds) {
        int raw = (int) Math.round(weight / (pounds ? 0.01 : 0.005));
        Calendar now = Calendar.getInstance();
        int year = now.get(Calendar.YEAR);
        byte[] packet = bytes((pounds ? 1 : 0) | (timeStamped ? 2 : 0), raw, raw >> 8, year, year >> 8,
                now.get(Calendar.MONTH) + 1, now.get(Calendar.DAY_OF_MONTH), now.get(Calendar.HOUR_OF_DAY),
                now.get(Calendar.MINUTE), now.get(Calendar.SECOND));
        send(measurement, Arrays.copyOf(packet, timeStamped ? 10 : 3));
    }
}
