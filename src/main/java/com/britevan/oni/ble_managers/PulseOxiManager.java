/*
 * Manages a single shared Bluetooth LE connection to a pulse oximeter. On service discovery it
 * looks up the pulsatile characteristic, and `initGatt` then enables notifications on that field.
 * Each notification or indication goes through one parser, which reads SpO2 and pulse rate bytes,
 * turns them into display strings and hands them to the registered callbacks. A disconnect clears
 * the stored characteristic, so the next connection has to find it again.
 */
package com.britevan.oni.ble_managers;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.util.Log;

import com.britevan.oni.callbacks.PulseOxiManagerCallbacks;

import java.util.Deque;
import java.util.LinkedList;
import java.util.UUID;

import no.nordicsemi.android.ble.BleManager;
import no.nordicsemi.android.ble.Request;
import no.nordicsemi.android.log.Logger;

public class PulseOxiManager extends BleManager<PulseOxiManagerCallbacks> {

    public final static UUID PULSE_OXI_SERVICE_UUID = UUID.fromString("46a970e0-0d5f-11e2-8b5e-0002a5d5c51b");

    public final static UUID PULSE_OXI_CON_CHARACTERISTIC_UUID = UUID.fromString("00002a5f-0000-1000-8000-00805f9b34fb");
    /**
     * Characteristic whose notifications and indications carry the readings parsed below.
     */
    public final static UUID PULSE_OXI_Pulsatile_CHARACTERISTIC_UUID = UUID.fromString("0aad7ea0-0d60-11e2-8e3c-0002a5d5c51b");

    private BluetoothGattCharacteristic mPulseOxiPulsatileCharacteristic;
    private BluetoothGattCharacteristic mPulseOxiConCharacteristic;
    private BluetoothGattCharacteristic mPulseOxiSpotCharacteristic;

    private static PulseOxiManager managerInstance = null;

    /**
     * Lazily creates the single instance; `synchronized` makes concurrent first callers share one
     * object, and only the first caller's context is ever used.
     */
    public static synchronized PulseOxiManager getPulseOxiManager(final Context context) {
        if (managerInstance == null) {
            managerInstance = new PulseOxiManager(context);
        }
        return managerInstance;
    }

    /**
     * Private so instances come only from `getPulseOxiManager`.
     */
    private PulseOxiManager(final Context context) { super(context); }

    @Override
    protected BleManager.BleManagerGattCallback getGattCallback() {
        return mGattCallback;
    }

    /**
     * BluetoothGatt callbacks for connection/disconnection, service discovery,
     * receiving indication, etc
     */
    private final BleManager.BleManagerGattCallback mGattCallback = new BleManager.BleManagerGattCallback() {

        @Override
        protected Deque<Request> initGatt(final BluetoothGatt gatt) {
            final LinkedList<Request> requests = new LinkedList<>();
            // The only setup request queued is enabling notifications on the characteristic found
            // during service support checking.
            requests.add(Request.newEnableNotificationsRequest(mPulseOxiPulsatileCharacteristic));
            return requests;
        }

        @Override
        protected boolean isRequiredServiceSupported(final BluetoothGatt gatt) {
            // Support is judged by whether the characteristic field ends up non-null.
            final BluetoothGattService service = gatt.getService(PULSE_OXI_SERVICE_UUID);
            if (service != null) {
                mPulseOxiPulsatileCharacteristic = service.getCharacteristic(PULSE_OXI_Pulsatile_CHARACTERISTIC_UUID);
            }
            return mPulseOxiPulsatileCharacteristic != null ;
        }

        @Override
        protected void onDeviceDisconnected() {
            // Cleared so a later connection must rediscover the characteristic before it is used.
            mPulseOxiPulsatileCharacteristic = null;
        }

        /**
         * Called when a notification is received.
         *
         * @param gatt
         *            Bluetooth gatt
         * @param characteristic
         *            notified characteristic
         */
        @Override
        protected void onCharacteristicNotified(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
            Logger.a(mLogSession, "\"" + characteristic + "\" received");
            Log.d("Peripherals", "Pulse : Parse pulse value...onCharacteristicNotified");
            // Notifications and indications share the same parser, so both produce identical
            // callback output.
            parsePulseValue(gatt, characteristic);
        }

        @Override
        protected void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicRead(gatt, characteristic);
            Log.d("tiamdmobile", "Pulse - onCharacteristicRead");
        }

        @Override
        protected void onCharacteristicIndicated(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
            Logger.a(mLogSession, "\"" + characteristic + "\" received");
            Log.d("Peripherals", "Weight : Parse pulse value...onCharacteristicIndicated");
            parsePulseValue(gatt, characteristic);
        }

        private void parsePulseValue(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            String kPulseRate;
            String kSpo2;
            // Sentinel raw values meaning no valid reading; each is shown as "--" instead of a
            // number.
            int unknownValueSpO2 = 127;
            int unknownValuePRate = 511;

            // SpO2 is the single unsigned byte at offset 7, and pulse rate takes bytes 8 and 9.
            int SpO2 = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8,7);
            int Pulsatile1 = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8,8);
            int Pulsatile2 = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8,9);
            // Pulse rate spans two bytes, high byte first
            int PulsatileR = 256 * Pulsatile1 + Pulsatile2;

            // For example, a raw SpO2 of 97 becomes " 97" with a leading space from the format,
            // while 127 becomes "--".
            if(SpO2 == unknownValueSpO2)
                kSpo2 = "--";
            else
                kSpo2 = String.format(" %d",SpO2);

            // Bytes 1 and 255 give 256 + 255 = 511, the unknown marker, so the result is "--".
            // Bytes 0 and 72 give " 72".
            if(PulsatileR == unknownValuePRate)
                kPulseRate = "--";
            else
                kPulseRate = String.format(" %d",PulsatileR);

            Log.d("Peripherals", "Pulse : Parse pulse value..."+kPulseRate +"SPo2" + kSpo2);
            // Both values reach the callbacks as already formatted strings, not numbers.
            mCallbacks.onPulseRateMeasurementRead(kPulseRate, kSpo2);
        }

    };
}
