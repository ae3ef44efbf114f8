/*
 * Reads weight from a device offering the standard Bluetooth Weight Scale service and passes each
 * result to WeightManagerCallbacks as text plus a unit. isRequiredServiceSupported stores the
 * Weight Measurement characteristic, initGatt queues a request to enable indications on it, and
 * onDeviceDisconnected clears it again. Each indication is decoded from its flags byte and the
 * 16-bit little-endian weight at offset 1. The weight is formatted to one decimal and handed to
 * onWeightMeasurementRead. Notifications are only logged.
 */
package com.britevan.oni.ble_managers;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.util.Log;

import com.britevan.oni.callbacks.WeightManagerCallbacks;

import java.util.Deque;
import java.util.LinkedList;
import java.util.Locale;
import java.util.UUID;

import no.nordicsemi.android.ble.BleManager;
import no.nordicsemi.android.ble.Request;
import no.nordicsemi.android.log.Logger;

public class WeightManager extends BleManager<WeightManagerCallbacks> {
    private static WeightManager mWeightManagerInstance = null;
    public static final UUID WEIGHT_SERVICE_UUID = UUID.fromString("0000181d-0000-1000-8000-00805f9b34fb");
    public static final UUID WEIGHT_CHARACTERISTIC_SERVICE_UUID = UUID.fromString("00002a9d-0000-1000-8000-00805f9b34fb");
    private BluetoothGattCharacteristic mWeightCharacteristic;

    /**
     * Creates the instance on first use and returns the same one afterwards, keeping the context
     * of that first call.
     */
    public static WeightManager getWeightManager(final Context context) {
        if (mWeightManagerInstance == null) {
            mWeightManagerInstance = new WeightManager(context);
        }
        return mWeightManagerInstance;
    }

    /**
     * Private, so instances come only from getWeightManager.
     */
    private WeightManager(final Context context) {
        super(context);
    }

    @Override
    protected BleManagerGattCallback getGattCallback() {
        return mGattCallback;
    }

    private final BleManagerGattCallback mGattCallback = new BleManagerGattCallback() {

        @Override
        protected Deque<Request> initGatt(final BluetoothGatt gatt) {
            LinkedList<Request> requests = new LinkedList<>();
            // Relies on the characteristic stored by isRequiredServiceSupported during the same
            // connection.
            requests.add(Request.newEnableIndicationsRequest(mWeightCharacteristic));
            Log.d("Peripherals", "Weight : initGatt: ");
            return requests;
        }

        @Override
        protected void onDeviceDisconnected() {
            // Cleared so the next connection has to find the characteristic again. If the new
            // device lacks it, isRequiredServiceSupported returns false instead of reusing the old
            // object.
            mWeightCharacteristic = null;
        }

        @Override
        protected boolean isRequiredServiceSupported(final BluetoothGatt gatt) {
            final BluetoothGattService weightService = gatt.getService(WEIGHT_SERVICE_UUID);
            if (weightService != null) {
                mWeightCharacteristic = weightService.getCharacteristic(WEIGHT_CHARACTERISTIC_SERVICE_UUID);
            }
            // The connection is accepted only when the service holds the Weight Measurement
            // characteristic.
            return mWeightCharacteristic != null;
        }

        @Override
        protected void onCharacteristicNotified(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Notifications are logged but never reach the callbacks.
            Logger.a(mLogSession, "\"" + characteristic + "\" received");

        }

        @Override
        protected void onCharacteristicIndicated(BluetoothGatt gatt,
                                                 BluetoothGattCharacteristic characteristic) {
            Logger.a(mLogSession, "\"" + characteristic + "\" received");
            Log.d("Peripherals", "Weight : onCharacteristicIndicated ..."+characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 0));
            Log.d("Peripherals", "Weight : unit..."+characteristic.getValue()[0]);
            String mUnit ;
            String final_weight;
            // Bit 0 of the flags selects the unit: 1 means pounds, 0 kilograms. The other bits
            // mark optional fields after the weight (time stamp, user id, BMI and height).
            if ((characteristic.getValue()[0] & 0x01) == 1) {
                Log.d("vitalsapp","Weight unit lb..."+String.valueOf(0.01 * characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 1)));
                // Pound resolution is 0.01, e.g. raw 15000 gives "150.0". The decimal separator is
                // a point in any locale.
                final_weight = String.format(Locale.ENGLISH, "%.1f", (0.01 * characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 1)));
                mUnit = "lb";
            } else {
                Log.d("vitalsapp","Weight: "+String.valueOf(0.005 * characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 1)));
                // Kilogram resolution is 0.005, e.g. raw 14000 gives "70.0".
                final_weight = String.format(Locale.ENGLISH, "%.1f", (0.005 * characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 1)));
                mUnit = "KG";
            }
            // The weight goes out already rounded to one decimal as text, not as a number.
            mCallbacks.onWeightMeasurementRead(gatt.getDevice(), final_weight, mUnit);
        }
    };
}
