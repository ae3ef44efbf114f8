/*
 * Receives height and weight results, each as text with its unit, plus a notice that no
 * measurement arrived, alongside the base connection callbacks.
 */
package com.britevan.oni.callbacks;

import android.bluetooth.BluetoothDevice;

import no.nordicsemi.android.ble.BleManagerCallbacks;

public interface BYH03ManagerCallbacks extends BleManagerCallbacks{

    void onBYH03HeightMeasured(BluetoothDevice device, String height, String unit);
    void onBYH03WeightMeasurementRead(BluetoothDevice device,String weight,String unit);
    void onBYH03NotGettingMeasured();
}
