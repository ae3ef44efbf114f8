// Stand-in for a thermometer (A&D UT201BLEA, Beurer FT95): Health Thermometer service 0x1809, each temperature
// indicated on 0x2A1C as an IEEE-11073 FLOAT, with the device's time stamp when the model sends one.
package com.britevan.oni.devices;

import android.bluetooth.BluetoothGattCharacteristic;

import java.util.Calendar;
import java.util.UUID;

public class Thermometer extends BleDevice {
    private final BluetoothGattCharacteristic measurement;
    private final boolean timeStamped;

    public Thermometer(String name, boolean timeStamped) {
        super(name, "00:09:1F:80:00:02", UUID.fromString("00001809-0000-1000-8000-00805f9b34fb"));
        this.timeStamped = timeStamped;
        measurement = characteristic("00002a1c-0000-1000-8000-00805f9b34fb", BluetoothGattCharacteristic.PROPERTY_INDICATE);
    }

    /** One decimal: mantissa value × 10, exponent -1; flags bit 0 = Fahrenheit, bit 1 = time stamp present. */
    public void measure(double value, boolean fahrenheit) {
        int mantissa = (int) Math.round(value * 10);
        Calendar now = Calendar.getInstance();
        int year = now.get(Calendar.YEAR);
        byte[] packet = bytes((fahrenheit ? 1 : 0) | (timeStamped ? 2 : 0), mantissa, mantissa >> 8, mantissa >> 16, 0xFF,
                year, year >> 8, now.get(Calendar.MONTH) + 1, now.get(Calendar.DAY_OF_MONTH),
                now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), now.get(Calendar.SECOND));
        send(measurement, java.util.Arrays.copyOf(packet, timeStamped ? 12 : 5));
    }
}
