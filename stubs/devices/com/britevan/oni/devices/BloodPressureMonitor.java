// Stand-in for a blood pressure monitor (A&D UA-651BLE, Beurer BM77, Omron BLEsmart): Blood Pressure service 0x1810,
// each measurement indicated on 0x2A35 with the pulse rate and, when the device keeps time, its time stamp.
package com.britevan.oni.devices;

import android.bluetooth.BluetoothGattCharacteristic;

import java.util.Calendar;
import java.util.UUID;

public class BloodPressureMonitor extends BleDevice {
    private final BluetoothGattCharacteristic measurement;
    private final boolean timeStamped;
    private static long clock;

    public BloodPressureMonitor(String name) {
        this(name, true);
    }

    public BloodPressureMonitor(String name, boolean timeStamped) {
        super(name, "00:09:1F:80:00:01", UUID.fromString("00001810-0000-1000-8000-00805f9b34fb"));
        this.timeStamped = timeStamped;
        measurement = characteristic("00002a35-0000-1000-8000-00805f9b34fb", BluetoothGattCharacteristic.PROPERTY_INDICATE);
    }

    /**
     * mmHg; flags 0x06 = time stamp and pulse rate present, 0x04 = pulse rate only; each reading a second or more
     * after the last.
     */
    public void measure(int systolic, int diastolic, int pulse) {
        clock = Math.max(System.currentTimeMillis(), clock + 1000);
        Calendar time = Calendar.getInstance();
        time.setTimeInMillis(clock);
        int year = time.get(Calendar.YEAR);
        int map = (systolic + 2 * diastolic) / 3;
        if (!timeStamped) {
            send(measurement, bytes(0x04, systolic, systolic >> 8, diastolic, diastolic >> 8, map, map >> 8, pulse, pulse >> 8));
            return;
        }
        send(measurement, bytes(0x06, systolic, systolic >> 8, diastolic, diastolic >> 8, map, map >> 8,
                year, year >> 8, time.get(Calendar.MONTH) + 1, time.get(Calendar.DAY_OF_MONTH),
                time.get(Calendar.HOUR_OF_DAY), time.get(Calendar.MINUTE), time.get(Calendar.SECOND), pulse, pulse >> 8));
    }
}
