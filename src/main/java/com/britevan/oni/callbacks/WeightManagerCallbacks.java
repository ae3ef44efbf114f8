/*
 * Receives a weight already formatted as text together with its unit, which WeightManager sends as
 * "lb" or "KG".
 */
package com.britevan.oni.callbacks;

import android.bluetooth.BluetoothDevice;

import no.nordicsemi.android.ble.BleManagerCallbacks;

public interface WeightManagerCallbacks extends BleManagerCallbacks {
    void onWeightMeasurementRead(BluetoothDevice device,String Weight,String unit);
    void onWeightMeasurementNotGetting();

}
