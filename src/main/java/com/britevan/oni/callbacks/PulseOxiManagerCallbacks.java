/*
 * Receives a pulse rate and an spo2 value, both as strings and without the device.
 */
package com.britevan.oni.callbacks;

import no.nordicsemi.android.ble.BleManagerCallbacks;

public interface PulseOxiManagerCallbacks extends BleManagerCallbacks {
    void onPulseRateMeasurementRead(final String pulseRate,final String spo2);
}
