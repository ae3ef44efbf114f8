package com.britevan.oni.callbacks;

import android.bluetooth.BluetoothDevice;

import no.nordicsemi.android.ble.BleManagerCallbacks;

/**
 * Blood pressure readings from BeurerBPManager; unit is 0 for mmHg and 1 for kPa.
 */
public interface BPMManagerCallbacks extends BleManagerCallbacks {

    void onBloodPressureMeasurementRead(BluetoothDevice device, float systolic, float diastolic, float pulseRate, int unit, String extra);
    void onPulseRateRead(BluetoothDevice device, float pulseRate, String extra);
}
