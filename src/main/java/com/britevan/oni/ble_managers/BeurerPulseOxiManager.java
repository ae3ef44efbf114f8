/*
 * Drives a pulse oximeter over BLE through one lazily created manager whose GATT callback holds
 * the decoding state. When the required service is found, initGatt clears the per-connection state
 * and queues two command writes to the write characteristic, each followed by enabling
 * notifications on the notify characteristic. Every completed descriptor write then sends a
 * further command. Notifications are scanned for 0xE9 frame headers whose SpO2 and pulse-rate
 * bytes can fall in later packets, so byte positions carry over between calls in fields, and the
 * pair is reported to the callbacks once per connection. Indications carry a whole reading and are
 * reported each time one arrives.
 */
package com.britevan.oni.ble_managers;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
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

public class BeurerPulseOxiManager extends BleManager<PulseOxiManagerCallbacks> {
    /** Pulse oximeter service UUID */
    public final static UUID PULSE_OXI_SERVICE_UUID = UUID.fromString("0000FF12-0000-1000-8000-00805f9b34fb");
    /** Pulse oximeter notify characteristic UUID */
    public final static UUID PULSE_OXI_NOTIFY_CHARACTERISTIC_UUID = UUID.fromString("0000FF02-0000-1000-8000-00805f9b34fb");
    public final static UUID PULSE_OXI_WRITE_CHARACTERISTIC_UUID = UUID.fromString("0000FF01-0000-1000-8000-00805f9b34fb");

    public final static UUID PULSE_OXI_CON_CHARACTERISTIC_UUID = UUID.fromString("00002a5f-0000-1000-8000-00805f9b34fb");


    public final static UUID PULSE_OXI_Pulsatile_CHARACTERISTIC_UUID = UUID.fromString("0aad7ea0-0d60-11e2-8e3c-0002a5d5c51b");


    private BluetoothGattCharacteristic mPulseOxiNotifyCharacteristic;
    private BluetoothGattCharacteristic mPulseOxiWriteCharacteristic;
    private BluetoothGattCharacteristic mPulseOxiConCharacteristic;

    /**
     * Shared instance returned by getPulseOxiManager, built with the context passed on the first
     * call.
     */
    private static BeurerPulseOxiManager managerInstance = null;

    /**
     * Offsets, one above the byte index, of SpO2 and pulse rate in the next notification (for the
     * pulse rate, possibly a later one) when a frame header is too near the end of the current
     * one; -1 means nothing is pending.
     */
    private int spo2Nextpos = -1, bpmNextPos = -1 ;

    /**
     * Set once the matching value has been taken from a packet, so later headers in the same
     * connection no longer change it; cleared only in initGatt.
     */
    private boolean spo2read = false,bpmRead = false ;

    /**
     * Raw unsigned byte values, 0 to 255, formatted with a leading space before they reach the
     * callbacks.
     */
    private int spo2  = 0,pulseRate  = 0;

    /**
     * Set after the notification path has reported a pair; while it is true no further notified
     * reading is reported. Reset only in initGatt.
     */
    public static boolean pulseMeasured = false;

    /**
     * Returns the singleton implementation of PulseOxiManager.
     *
     * @param context Application Context
     * @return PulseOxiManager instance
     */
    public static synchronized BeurerPulseOxiManager getPulseOxiManager(Context context) {
        // The method is synchronized, so two threads making the first call at once still create a
        // single instance; contexts passed on later calls are ignored.
        if (managerInstance == null) {
            managerInstance = new BeurerPulseOxiManager(context);
        }
        return managerInstance;
    }

    private BeurerPulseOxiManager(final Context context) {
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

            // Clears decoding state left by an earlier connection so the new one decodes from
            // scratch and can report again.
            spo2read = false;
            bpmRead = false;
            spo2Nextpos = -1;
            bpmNextPos = -1 ;
            spo2  = 0;
            pulseRate  = 0;
            pulseMeasured = false;

            // Ten-byte command for the write characteristic; the queued requests run in the order
            // they are added.
            final byte[] pulsa = {(byte)0x83,0x13, 0x09, 0x13, 0x06, 0x1E, 0x09, 0x09, 0x09, 0x19 };
            requests.add(Request.newWriteRequest(mPulseOxiWriteCharacteristic,pulsa));

            requests.add(Request.newEnableNotificationsRequest(mPulseOxiNotifyCharacteristic));

            final byte[]co = {(byte)0x99,0x00,0x19};
            requests.add(Request.newWriteRequest(mPulseOxiWriteCharacteristic,co));

            // Enabling notifications again writes the descriptor a second time, which makes
            // onDescriptorWrite send its command once more.
            requests.add(Request.newEnableNotificationsRequest(mPulseOxiNotifyCharacteristic));

            return requests;

        }

        @Override
        protected boolean isRequiredServiceSupported(final BluetoothGatt gatt) {
            // Only the notify and write characteristics are looked up; the service counts as
            // supported when the notify one exists, whether or not the write one was found.
            final BluetoothGattService pulseOxiService = gatt.getService(PULSE_OXI_SERVICE_UUID);
            if (pulseOxiService != null) {
                mPulseOxiNotifyCharacteristic = pulseOxiService.getCharacteristic(PULSE_OXI_NOTIFY_CHARACTERISTIC_UUID);
                mPulseOxiWriteCharacteristic = pulseOxiService.getCharacteristic(PULSE_OXI_WRITE_CHARACTERISTIC_UUID);

            }
            return mPulseOxiNotifyCharacteristic != null;
        }

        @Override
        protected void onDeviceDisconnected() {
            // Clearing this makes the next isRequiredServiceSupported depend on what the new
            // discovery finds, not on the previous connection's characteristic.
            mPulseOxiNotifyCharacteristic = null;
        }


        @Override
        protected void onCharacteristicNotified(BluetoothGatt gatt,
                                                BluetoothGattCharacteristic characteristic) {

            Logger.a(mLogSession, "\"" + characteristic + "\" received");
            Log.d("Peripherals","Parse pulse value...onCharacteristicNotified");
            // Values announced by a frame header in the previous packet continue in this one
            if(spo2Nextpos != -1 && !spo2read)
            {
                // Stored positions are one above the index, hence the -1; spo2Nextpos keeps its
                // value, and spo2read stops it from being read twice.
                spo2 =  characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8,spo2Nextpos-1);
                spo2read = true;

            }
            if(bpmNextPos != -1 && !bpmRead)
            {
                // A header in the last two bytes of its packet puts the pulse rate in the packet
                // after this one.
                if (bpmNextPos > characteristic.getValue().length) {
                    // Example: a header at index 19 of a 20-byte packet gives bpmNextPos 22. The
                    // next 20-byte packet lowers it to 2, and the packet after that supplies the
                    // pulse rate at index 1.
                    bpmNextPos -= characteristic.getValue().length;
                } else {
                    pulseRate =  characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8,bpmNextPos-1);
                    bpmRead = true;
                }

            }

            // The scan runs after the pending reads, so a header in this packet can replace
            // positions for values not yet read; with several headers, the last one seen wins.
            for (int i = 0;i < characteristic.getValue().length;i++)
            {
                if(characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8,i)==233)    // 0xE9 frame header
                {
                    int hitIndex = i;
                    // Header exactly 20 bytes from the end: SpO2 lies in this packet and the pulse
                    // rate at index 2 of the next one. Headers more than 20 bytes from the end
                    // match neither branch and are ignored.
                    if((characteristic.getValue().length - hitIndex) == 20 )
                    {
                        // Example: a header at index 0 of a 20-byte packet gives spo2byte 20, so
                        // SpO2 is read at index 19, the last byte, and bpmNextPos becomes 3.
                        int spo2byte = 20 - hitIndex;
                        if(!bpmRead){
                            bpmNextPos = 23 - (characteristic.getValue().length - hitIndex);

                        }
                        if(!spo2read)
                        {
                            spo2 =  characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8,  spo2byte - 1);
                            spo2read = true;
                        }
                    }else if((characteristic.getValue().length - hitIndex) < 20 )
                    {
                        // Header fewer than 20 bytes from the end: both values lie in later
                        // packets. Example: a header at index 5 of a 20-byte packet leaves 15
                        // bytes, so spo2Nextpos is 5 and bpmNextPos is 8, meaning indexes 4 and 7
                        // of the next packet.
                        if(!spo2read ){
                            spo2Nextpos = 20 - (characteristic.getValue().length - hitIndex);
                        }
                        if(!bpmRead)
                        {
                            bpmNextPos = 23 - (characteristic.getValue().length - hitIndex);
                        }
                    }

                }

            }

            // Fires once per connection, as soon as both values are in; the pulse rate is passed
            // before SpO2.
            if(spo2read && bpmRead && !pulseMeasured) {
                final String kSpo2 = String.format(" %d", spo2);
                final String kPulseRate = String.format(" %d", pulseRate);
                Log.d("Peripherals", "Parse pulse value..." + kPulseRate + "SPo2" + kSpo2);
                mCallbacks.onPulseRateMeasurementRead(kPulseRate, kSpo2);
                pulseMeasured = true;
            }

        }

        @Override
        protected void onDescriptorWrite(final BluetoothGatt gatt,
                                         final BluetoothGattDescriptor descriptor) {
            super.onDescriptorWrite(gatt, descriptor);

            // Runs after each descriptor write the manager sees, including each notification
            // enable queued in initGatt. The characteristic is fetched from the gatt again and
            // written directly rather than through the request queue.
            BluetoothGattCharacteristic mControlPoint =
                    gatt.getService(PULSE_OXI_SERVICE_UUID).getCharacteristic(PULSE_OXI_WRITE_CHARACTERISTIC_UUID);
            final byte[]po = {(byte)0x99,0x05,0x1E};
            mControlPoint.setValue(po);
            gatt.writeCharacteristic(mControlPoint);
        }

        @Override
        protected void onCharacteristicRead(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic)
        {
            super.onCharacteristicRead(gatt, characteristic);
            Log.d("tiamdmobile","Pulse - onCharacteristicRead");

        }

        @Override
        protected void onCharacteristicIndicated(final BluetoothGatt gatt,
                                                 final BluetoothGattCharacteristic characteristic) {
            Logger.a(mLogSession, "\"" + characteristic + "\" received");
            Log.d("tiamdmobile","Parse pulse value...onCharacteristicIndicated");
            // Indications are decoded in full and reported on every arrival, unlike the
            // once-per-connection notification path.
            parsePulseValue(gatt,characteristic);



        }

        private void parsePulseValue(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic)
        {
            // 0x7F marks a missing SpO2 value, 0x01FF a missing pulse rate
            String kSpo2 = 0x7f==(characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 7)) ? "--" : String.format(" %d", characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 7));
            // The pulse rate is big-endian over bytes 8 and 9: 0x00 and 0x48 give 72.
            int pulsVal =  (characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 8)) * 256 + characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 9);

            String kPulseRate = 0x01FF==pulsVal ? "--" : String.format(" %d", pulsVal);
            Log.d("Peripherals","Parse pulse value..."+kPulseRate+"SPo2"+kSpo2);
            mCallbacks.onPulseRateMeasurementRead(kPulseRate, kSpo2);
        }
    };
}
