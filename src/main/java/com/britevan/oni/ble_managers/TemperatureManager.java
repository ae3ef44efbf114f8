/*
 * Reads body temperature from a device offering the standard Bluetooth Health Thermometer service
 * and forwards each accepted reading to TemperatureManagerCallbacks. During connection setup the
 * GATT callback first finds the Temperature Measurement characteristic. initGatt then records the
 * connection time in lastDate and queues a request to enable indications on that characteristic.
 * Each indication is decoded by decodeTemperature into the shared temperatureValue and unit
 * fields, which the indication handler reads right after. The handler reports the value only when
 * it is positive and its timestamp is not earlier than lastDate.
 */
package com.britevan.oni.ble_managers;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.util.Log;

import com.britevan.oni.callbacks.TemperatureManagerCallbacks;
import com.britevan.oni.utilities.Utils;

import java.util.Calendar;
import java.util.Date;
import java.util.Deque;
import java.util.LinkedList;
import java.util.UUID;

import no.nordicsemi.android.ble.BleManager;
import no.nordicsemi.android.ble.Request;

public class TemperatureManager extends BleManager<TemperatureManagerCallbacks> {
    private static final int HIDE_MSB_8BITS_OUT_OF_16BITS = 255;
    /**
     * Keeps the low 24 bits, which is the width of the mantissa.
     */
    private static final int HIDE_MSB_8BITS_OUT_OF_32BITS = 16777215;
    private static final int GET_BIT24 = 4194304;
    private static final int SHIFT_LEFT_8BITS = 8;
    private static final int SHIFT_LEFT_16BITS = 16;
    private static final int FIRST_BIT_MASK = 1;
    /**
     * Shared instance handed out by getTempMManager.
     */
    private static TemperatureManager managerInstance;
    private BluetoothGattCharacteristic mHTCharacteristic;
    public static final UUID TEMP_SERVICE_UUID = UUID.fromString("00001809-0000-1000-8000-00805f9b34fb");
    private static final UUID TEMP_MEASUREMENT_CHARACTERISTIC_UUID = UUID.fromString("00002A1C-0000-1000-8000-00805f9b34fb");
    /**
     * Set by decodeTemperature and read straight after by onCharacteristicIndicated, so it always
     * belongs to the last decoded indication.
     */
    private double temperatureValue;
    private String unit;
    private String timeStamp;
    /**
     * Cutoff set in initGatt; readings timestamped before it are not reported.
     */
    private Date lastDate;

    public TemperatureManager(Context context) {
        super(context);
    }

    /**
     * Creates the instance on the first call and returns it afterwards, so the context of later
     * calls is ignored. Because the method is synchronized, two first calls at once still produce
     * one instance.
     */
    public static synchronized TemperatureManager getTempMManager(Context context) {
        if (managerInstance == null) {
            managerInstance = new TemperatureManager(context);
        }
        return managerInstance;
    }

    protected BleManagerGattCallback getGattCallback() {
        return this.mGattCallback;
    }

    private final BleManagerGattCallback mGattCallback = new BleManagerGattCallback() {
        protected Deque<Request> initGatt(BluetoothGatt gatt) {
            //get current time stamp value
            timeStamp=Utils.getCurrentDate();
            Calendar mCal = Calendar.getInstance();
            // read the current date and time fields
            int year=mCal.get(Calendar.YEAR);
            int month=mCal.get(Calendar.MONTH);
            int date=mCal.get(Calendar.DATE);
            int hours=mCal.get(Calendar.HOUR_OF_DAY);
            int min=mCal.get(Calendar.MINUTE);
            int sec=mCal.get(Calendar.SECOND);
            mCal.set(year, month, date, hours, min);
            // measurements taken before the connection are ignored
            lastDate = mCal.getTime();
            // The single queued request enables indications on the characteristic that
            // isRequiredServiceSupported stored.
            LinkedList<Request> requests = new LinkedList();
            requests.add(Request.newEnableIndicationsRequest(TemperatureManager.this.mHTCharacteristic));
            return requests;
        }

        protected void onDeviceDisconnected() {
        }

        protected boolean isRequiredServiceSupported(BluetoothGatt gatt) {
            BluetoothGattService service = gatt.getService(TemperatureManager.TEMP_SERVICE_UUID);
            if (service != null) {
                TemperatureManager.this.mHTCharacteristic = service.getCharacteristic(TemperatureManager.TEMP_MEASUREMENT_CHARACTERISTIC_UUID);
            }

            // The connection is accepted only when a measurement characteristic is held.
            return TemperatureManager.this.mHTCharacteristic != null;
        }

        protected void onCharacteristicIndicated(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicIndicated(gatt, characteristic);
            Log.d("vitalsapp", "onCharacteristicIndicated");
            try {
                // A value shorter than five bytes throws here and lands in the catch below, so
                // nothing is reported for it.
                TemperatureManager.this.decodeTemperature(characteristic.getValue());

                Calendar cal = Calendar.getInstance();
                // The timestamp, at offsets 5..11, is present when bit 1 of the flags is set; a
                // reading without it counts as taken now.
                if ((characteristic.getValue()[0] & 0x02) != 0) {
                    int year = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 5);
                    int month = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 7);
                    int date = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 8);
                    int hours = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 9);
                    int minutes = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 10);
                    int sec=characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 11);
                    // Calendar months count from zero while the device sends 1 to 12, so March
                    // arrives as 3 and is set as 2.
                    cal.set(year, month - 1, date, hours, minutes);
                }
                Date readingDate = cal.getTime();
                // Zero and negative temperatures are dropped without a callback.
                if (temperatureValue > 0) {
                    // A reading at or after the cutoff is reported, so stored readings taken
                    // before the connection are skipped.
                    if (readingDate.after(lastDate) || readingDate.equals(lastDate)) {
                        TemperatureManager.this.mCallbacks.onTemperatureValueReceived(gatt.getDevice(), temperatureValue, unit);
                    }
                }
            } catch (Exception e) {
                Log.e("vitalsapp", "Invalid temperature value", e);
            }

        }
    };

    // 24-bit mantissa in bytes 1..3, signed exponent in byte 4
    private void decodeTemperature(byte[] data) throws Exception {
        // Bit 0 of this flags byte picks the unit below.
        byte flag = data[0];
        byte byteTwo = data[1];
        byte byteThree = data[2];
        byte byteFour = data[3];
        byte byteFive = data[4];
        // Widening each byte to 0..255 stops Java sign extension from filling the upper bits when
        // the bytes are shifted and OR-ed together.
        short byteTwoShort = this.convertNegativeByteToPositiveShort(byteTwo);
        short byteThreeShort = this.convertNegativeByteToPositiveShort(byteThree);
        short byteFourShort = this.convertNegativeByteToPositiveShort(byteFour);
        // Little-endian assembly: bytes 0x6D, 0x01, 0x00 give 0x00016D, which is 365.
        int mantissa = byteFourShort << SHIFT_LEFT_16BITS | byteThreeShort << SHIFT_LEFT_8BITS | byteTwoShort;
        mantissa &= HIDE_MSB_8BITS_OUT_OF_32BITS;
        mantissa = getTwosComplimentOfNegativeMantissa(mantissa);
        // byteFive stays a signed Java byte, so a negative exponent works directly: mantissa 365
        // with exponent -1 gives 36.5.
        this.temperatureValue = mantissa * Math.pow(10.0D, byteFive);
        // Bit 0 of the flags set means Fahrenheit; clear means Celsius.
        this.unit = (flag & FIRST_BIT_MASK) != 0 ? "F" : "C";
    }

    private short convertNegativeByteToPositiveShort(byte octet) {
        // Negative bytes are masked to their unsigned value, e.g. -1 becomes 255 and -128 becomes
        // 128.
        return (short) (octet < 0 ? octet & HIDE_MSB_8BITS_OUT_OF_16BITS : octet);
    }

    private int getTwosComplimentOfNegativeMantissa(int mantissa) {
        if ((mantissa & GET_BIT24) != 0) {
            // Turns the 24-bit pattern into its negative value: 0xFFFFFE XOR 0xFFFFFF is 1, plus 1
            // is 2, giving -2.
            mantissa = -1 * ((mantissa ^ HIDE_MSB_8BITS_OUT_OF_32BITS) + 1);
        }

        return mantissa;
    }
}
