/*
 * Connects to a scale over Bluetooth LE, reads weight and height from notifications on one
 * characteristic, and passes them to the BYH03ManagerCallbacks. A shared instance comes from
 * getBYH03ScaleManager. The library first calls isRequiredServiceSupported, which finds and stores
 * the characteristic, and then runs the initGatt requests on it. Each notification is decoded into
 * a weight in kilograms and a height in centimetres, or into a not-measured callback when both are
 * zero.
 */
package com.britevan.oni.ble_managers;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.util.Log;

import com.britevan.oni.callbacks.BYH03ManagerCallbacks;

import java.util.Deque;
import java.util.LinkedList;
import java.util.Locale;
import java.util.UUID;

import no.nordicsemi.android.ble.BleManager;
import no.nordicsemi.android.ble.Request;
import no.nordicsemi.android.ble.utils.ParserUtils;

public class BYH03ScaleManager extends BleManager<BYH03ManagerCallbacks> {
    /**
     * Created on the first request and then returned to every caller; nothing resets it.
     */
    private static BYH03ScaleManager byh03ScaleManager = null;

    /**
     * Set in isRequiredServiceSupported and used by every request and callback below, so initGatt
     * depends on it having been found first.
     */
    private BluetoothGattCharacteristic mWeightCharacteristic1;

    public BYH03ScaleManager(Context context) {
        super(context);
    }

    public final static UUID
            WEIGHT_SERVICE_UUID = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb"),
            WEIGHT_CHARACTERISTIC_SERVICE_UUID = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");


    /**
     * Only the context passed on the first call is used; contexts passed on later calls are
     * ignored.
     */
    public static BYH03ScaleManager getBYH03ScaleManager(final Context context) {
        if(byh03ScaleManager == null) {
            byh03ScaleManager = new BYH03ScaleManager(context);
        }

        return byh03ScaleManager;
    }

    @Override
    protected BleManagerGattCallback getGattCallback() {
        return mGattCallback;
    }

    /**
     * BluetoothGatt callbacks object.
     */
    private final BleManagerGattCallback mGattCallback = new BleManagerGattCallback() {

        @Override
        protected Deque<Request> initGatt(final BluetoothGatt gatt) {
            final LinkedList<Request> requests = new LinkedList<>();
            // Writes a single zero byte to the characteristic, queued ahead of enabling
            // notifications so that the write runs first.
            requests.add(Request.newWriteRequest(mWeightCharacteristic1, new byte[]{0}));
            requests.add(Request.newEnableNotificationsRequest(mWeightCharacteristic1));
            return requests;
        }

        @Override
        protected boolean isRequiredServiceSupported(final BluetoothGatt gatt) {
            final BluetoothGattService service = gatt.getService(WEIGHT_SERVICE_UUID);
            if (service != null) {
                mWeightCharacteristic1 = service.getCharacteristic(WEIGHT_CHARACTERISTIC_SERVICE_UUID);
            }
            return mWeightCharacteristic1 != null;
        }

        @Override
        protected void onDeviceDisconnected() {

        }

        @Override
        protected void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            Log.d("Peripherals", "onCharacteristicWrite" + characteristic);
            // After any write completes, turns on local delivery of notifications for the weight
            // characteristic in the Android stack.
            gatt.setCharacteristicNotification(mWeightCharacteristic1, true);
        }

        @Override
        protected void onCharacteristicNotified(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            Log.d("tiamdmobile", "onCharacteristicNotified:" + ParserUtils.parse(characteristic));
            int weightInt;
            String weight;
            // Weight (bytes 3-4) and height (bytes 7-8) are big-endian 16-bit values
            String kgweight = String.format("%02x", characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 3)) + String.format("%02x", characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 4));
            // Each byte is formatted as two hex digits, so the four-digit string parses to
            // byte3*256+byte4; bytes 0x1B and 0x58 give 7000, which is reported as 70.00 KG.
            weightInt = Integer.parseInt(kgweight, 16);
            String cmheight = String.format("%02x", characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 7)) + String.format("%02x", characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 8));
            int heightInt = Integer.parseInt(cmheight, 16);

           // A zero weight counts as no reading and sends no weight callback; height is checked on
           // its own below.
           if (weightInt != 0) {
               // The decimal separator is a point in any locale.
               weight = String.format(Locale.ENGLISH, "%.2f", weightInt / 100F);
               mCallbacks.onBYH03WeightMeasurementRead(gatt.getDevice(), weight, "KG");
           }

            if (heightInt != 0) {
                mCallbacks.onBYH03HeightMeasured(gatt.getDevice(), String.valueOf(heightInt), "cm");
            }

            // The not-measured callback is sent only when both values are zero; if just one is
            // non-zero, only that value is reported.
            if (weightInt == 0 && heightInt == 0) {
                mCallbacks.onBYH03NotGettingMeasured();
            }
        }
    };
}
