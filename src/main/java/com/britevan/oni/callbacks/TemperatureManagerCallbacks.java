/*
 * Receives each accepted temperature with its device and unit; TemperatureManager passes "C" or
 * "F".
 */
package com.britevan.oni.callbacks;

import android.bluetooth.BluetoothDevice;

import no.nordicsemi.android.ble.BleManagerCallbacks;

public interface TemperatureManagerCallbacks extends BleManagerCallbacks {
    void onTemperatureValueReceived(BluetoothDevice device, double temperature, String unit);
}
