/*
 * Connects to a weighing scale over BLE through one lazily created manager and reports readings to
 * WeightManagerCallbacks. Discovery requires the scale service's first characteristic; initGatt
 * writes a two-byte command to it and enables its notifications. Notified frames are matched by
 * their hex text from ParserUtils. One exact reply triggers a second command, frames starting F7
 * 58 carry a weight in kilograms, and any other frame is reported as no measurement. Indications
 * decode a little-endian weight at offset 1, in pounds or kilograms depending on byte 0.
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
import no.nordicsemi.android.ble.utils.ParserUtils;
import no.nordicsemi.android.log.Logger;

public class BeurerWeightManager extends BleManager<WeightManagerCallbacks>
{
    /** Weight service UUID */
    public final static UUID WEIGHT_SERVICE_UUID = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    public final static UUID WEIGHT_CHARACTERISTIC_SERVICE_UUID = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    public final static UUID WEIGHT_CHARACTERISTIC_SERVICE_UUID2 = UUID.fromString("0000ffe2-0000-1000-8000-00805f9b34fb");


    /**
     * Both are looked up during discovery, but only the first is written to or listened on.
     */
    private BluetoothGattCharacteristic mWeightCharacteristic1, mWeightCharacteristic2;

    private static BeurerWeightManager mWeightManagerInstance = null;

    /**
     * Returns the singleton implementation of the weight manager.
     *
     * @param context Application Context
     * @return BeurerWeightManager instance
     */
    public static BeurerWeightManager getWeightManager(final Context context) {
        // Created on the first call with that call's context; later calls return it and ignore
        // their context.
        if (mWeightManagerInstance == null) {
            mWeightManagerInstance = new BeurerWeightManager(context);
        }
        return mWeightManagerInstance;
    }

    private BeurerWeightManager(final Context context) {
        super(context);
    }

    @Override
    protected BleManagerGattCallback getGattCallback() {
        return mGattCallback;
    }
    /**
     * BluetoothGatt callbacks for connection/disconnection, service discovery, receiving indication, etc
     */
    private final BleManagerGattCallback mGattCallback = new BleManagerGattCallback() {

        @Override
        protected Deque<Request> initGatt(final BluetoothGatt gatt) {
            final LinkedList<Request> requests = new LinkedList<>();

            byte[]data = {(byte)0xF6,(byte)0x01};
            // Queued ahead of enabling notifications on the same characteristic; the queue runs
            // requests in order.
            requests.add(Request.newWriteRequest(mWeightCharacteristic1,data));
            requests.add(Request.newEnableNotificationsRequest(mWeightCharacteristic1));
            return  requests;
        }

        @Override
        protected boolean isRequiredServiceSupported(final BluetoothGatt gatt) {
            final BluetoothGattService weightService = gatt.getService(WEIGHT_SERVICE_UUID);
            if (weightService != null) {
                mWeightCharacteristic1 = weightService.getCharacteristic(WEIGHT_CHARACTERISTIC_SERVICE_UUID);
                mWeightCharacteristic2 = weightService.getCharacteristic(WEIGHT_CHARACTERISTIC_SERVICE_UUID2);
            }
            // Only the first characteristic decides support; the second may be null.
            return mWeightCharacteristic1 != null;
        }


        // Nothing is cleared here, so the characteristic fields keep their values until a later
        // discovery assigns them.
        @Override
        protected void onDeviceDisconnected() {

        }

        @Override
        protected void onCharacteristicWrite(final BluetoothGatt gatt,
                                             final BluetoothGattCharacteristic characteristic) {

        }




        @Override
        protected void onCharacteristicNotified(final BluetoothGatt gatt,
                                                final BluetoothGattCharacteristic characteristic) {

            String weightData = "";
            // ParserUtils.parse renders the value as hex text in this form, so the branch needs
            // exactly the three bytes F6 00 27.
            if(ParserUtils.parse(characteristic).equals("(0x) F6-00-27")){

                byte[] secondreq = {(byte)0xF7,(byte) 0x46};

                	// Sends the follow-up command and enables notifications again through the
                	// manager's own methods instead of initGatt's queue.
                	writeCharacteristic(mWeightCharacteristic1,secondreq);
                    enableNotifications(mWeightCharacteristic1);

            }
            else if(ParserUtils.parse(characteristic).contains("0x) F7-58")){

                // Reached when the first two bytes are F7 and 58. The logged value reads bytes 3
                // and 4 as little-endian, so it can differ from the weight reported below.
                Log.d("TiaPeripheral","Weight:"+characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16,3));

                String highByteHex = Integer.toHexString(characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8,3));
                String lowByteHex = String.format("%02x", characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8,4));

                // Joining the unpadded high byte with the two-digit low byte equals high*256+low:
                // 0x05 and 0xDC give "5dc", which is 1500, so 0.05*1500 reports 75.0 kg.
                String hexString = highByteHex + lowByteHex;

                int decimal = Integer.parseInt(hexString,16);
                // Locale.ENGLISH keeps a dot as the decimal separator whatever the device locale
                // is.
                weightData = String.format(Locale.ENGLISH, "%.1f", 0.05 * decimal);
                mCallbacks.onWeightMeasurementRead(gatt.getDevice(), weightData, "KG");


            }else{
                // Every other notification, including any frame meant for neither branch, tells
                // the callbacks no weight was read.
                mCallbacks.onWeightMeasurementNotGetting();
            }
            Log.d("Peripherals","onCharacteristicNotified: " + weightData);


        }

        @Override
        protected void onCharacteristicIndicated(final BluetoothGatt gatt,
                                                 final BluetoothGattCharacteristic characteristic) {

            Logger.a(mLogSession, "\"" + characteristic + "\" received");
            Log.d("tiamdmobile","onCharacteristicIndicated ..." +characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16,0) );
            Log.d("tiamdmobile","unit..." + characteristic.getValue()[0]);
            String weightData = "";
            String unitData = "";
            // Byte 0 equal to 1 selects pounds in steps of 0.01; any other value is read as
            // kilograms in steps of 0.005.
            if(characteristic.getValue()[0] == 1) {
                Log.d("tiamdmobile", "Weight unit lb..." + String.valueOf(characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 1) * 0.01));
                // FORMAT_UINT16 is little-endian: bytes 0x30 and 0x75 at offsets 1 and 2 give
                // 30000, shown as 300.0 lb.
                weightData = String.format(Locale.ENGLISH, "%.1f", 0.01 * characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 1));
                unitData = "lb";

            }
            else {
                Log.d("tiamdmobile", "Weight: " + String.valueOf(characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 1) * 0.005));
                // The same 30000 here gives 150.0 KG.
                weightData = String.format(Locale.ENGLISH, "%.1f", 0.005 * characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 1));
                unitData = "KG";
            }

            Log.d("tiamdmobile","onCharacteristicIndicated ..." );
            mCallbacks.onWeightMeasurementRead(gatt.getDevice(), weightData, unitData);

        }
    };
}
