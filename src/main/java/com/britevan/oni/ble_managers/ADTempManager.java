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

public class ADTempManager extends BleManager<TemperatureManagerCallbacks> {
    /**
     * Health Thermometer service UUID
     */
    public static final UUID TEMP_SERVICE_UUID = UUID.fromString("00001809-0000-1000-8000-00805f9b34fb");
    private final static int FIRST_BIT_MASK = 0x01;
    private final static int HIDE_MSB_8BITS_OUT_OF_16BITS = 0x00ff;
    private final static int HIDE_MSB_8BITS_OUT_OF_32BITS = 0x00ffffff;
    private final static int SHIFT_LEFT_8BITS = 8;
    private final static int SHIFT_LEFT_16BITS = 16;
    private final static int GET_BIT24 = 0x00400000;
    private static ADTempManager managerInstance = null;
    /**
     * Health Thermometer Measurement characteristic UUID
     */
    private static final UUID TEMP_MEASUREMENT_CHARACTERISTIC_UUID = UUID.fromString("00002A1C-0000-1000-8000-00805f9b34fb");
    private BluetoothGattCharacteristic mHTCharacteristic;
    private String timeStamp;
    private Date lastDate;

    private double temperatureValue;
    private String unit;
    /**
     * BluetoothGatt callbacks object.
     */
    private final BleManagerGattCallback mGattCallback = new BleManagerGattCallback() {

        @Override
        protected Deque<Request> initGatt(final BluetoothGatt gatt) {
            timeStamp = Utils.getCurrentDate();

            // Get current date
            Calendar c = Calendar.getInstance();
            int Year = c.get(Calendar.YEAR);
            int Month = c.get(Calendar.MONTH);
            int Date = c.get(Calendar.DAY_OF_MONTH);
            int Hour = c.get(Calendar.HOUR_OF_DAY);
            int Min = c.get(Calendar.MINUTE);
            int Sec = c.get(Calendar.SECOND);

            // Truncate the current time to the minute
            c.set(Year, Month, Date, Hour, Min);

            lastDate = c.getTime();

            final LinkedList<Request> requests = new LinkedList<>();
            // Enabling indications on the measurement characteristic is what makes the device's
            // readings arrive in onCharacteristicIndicated.
            requests.add(Request.newEnableIndicationsRequest(mHTCharacteristic));
            return requests;
        }

        @Override
        protected boolean isRequiredServiceSupported(final BluetoothGatt gatt) {
            final BluetoothGattService service = gatt.getService(TEMP_SERVICE_UUID);
            if (service != null) {
                mHTCharacteristic = service.getCharacteristic(TEMP_MEASUREMENT_CHARACTERISTIC_UUID);
            }

            // False when the device offers neither the thermometer service nor its measurement
            // characteristic.
            return mHTCharacteristic != null;
        }

        @Override
        protected void onDeviceDisconnected() {
        }

        /**
         * Called when an indication is received; decodes the temperature and passes it to the callbacks.
         * @param gatt
         * @param characteristic
         */
        @Override
        protected void onCharacteristicIndicated(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicIndicated(gatt, characteristic);
            Log.d("tiamdmobile", "onCharacteristicIndicated");
            try {
                // Decoding must run first because the callback reads the fields it fills. If
                // decoding throws, no callback is made for that indication.
                decodeTemperature(characteristic.getValue());
                mCallbacks.onTemperatureValueReceived(gatt.getDevice(), temperatureValue, unit);

            } catch (Exception e) {
                Log.e("tiamdmobile", "Invalid temperature value", e);
            }
        }

    };

    public ADTempManager(final Context context) {
        super(context);
    }

    /**
     * Synchronized so that concurrent first calls create a single instance. Only the first
     * caller's context is kept, and later contexts are ignored.
     */
    public synchronized static ADTempManager getTempMManager(final Context context) {
        if (managerInstance == null) {
            managerInstance = new ADTempManager(context);
            return managerInstance;
        } else {
            return managerInstance;
        }
    }

    @Override
    protected BleManagerGattCallback getGattCallback() {
        return mGattCallback;
    }

    /**
     * Decode Temperature measurement value
     *
     * @param value Raw Temperature measurement characteristic value
     * @throws Exception
     */
    private void decodeTemperature(final byte[] value) throws Exception {
        // Needs at least five bytes: flags, three mantissa bytes, then the exponent. A shorter or
        // null array throws here, and the caller only logs it.
        final byte flag = value[0];
        final byte exponential = value[4];
        short firstOctet = convertNegativeByteToPositiveShort(value[1]);
        short secondOctet = convertNegativeByteToPositiveShort(value[2]);
        short thirdOctet = convertNegativeByteToPositiveShort(value[3]);
        // Joins bytes 1 to 3 little-endian into a 24-bit mantissa, and the mask drops everything
        // above bit 23. Bytes 0x6F 0x01 0x00 give 0x00016F = 367.
        int mantissa = ((thirdOctet << SHIFT_LEFT_16BITS) | (secondOctet << SHIFT_LEFT_8BITS) | (firstOctet)) & HIDE_MSB_8BITS_OUT_OF_32BITS;

        mantissa = getTwosComplimentOfNegativeMantissa(mantissa);
        // The exponent byte is signed, so 0xFF means -1. Mantissa 367 with exponent 0xFF gives 367
        // × 10^-1 = 36.7.
        temperatureValue = (mantissa * Math.pow(10, exponential));
        // Bit 0 of the flags byte selects Fahrenheit; when it is clear the unit is Celsius.
        unit = ((flag & FIRST_BIT_MASK) != 0) ? "F" : "C";
    }

    /**
     * Widening a negative byte would sign-extend and set the upper bits during the shifts. Masking
     * keeps (byte) 0xF0 as 240 instead of -16.
     */
    private short convertNegativeByteToPositiveShort(byte octet) {
        if (octet < 0) {
            return (short) (octet & HIDE_MSB_8BITS_OUT_OF_16BITS);
        }

        return octet;
    }

    /**
     * Convert negative mantissa to its 2's complement. If mantissa is negative then most significant byte will be 0xFF. To convert it to 2's
     * complement, original 3 bytes should be extracted and then 2's complement should be taken.
     *
     * @param mantissa input 3 byte mantissa.
     * @return If input mantissa is negative then return its 2's complement else return same mantissa.
     */
    private int getTwosComplimentOfNegativeMantissa(final int mantissa) {
        // A mantissa with bit 0x400000 set is treated as negative. It is inverted within the low
        // 24 bits, incremented and negated, so 0xFFFFFF becomes -1.
        if ((mantissa & GET_BIT24) != 0) {
            return ((((~mantissa) & HIDE_MSB_8BITS_OUT_OF_32BITS) + 1) * (-1));
        }

        return mantissa;
    }
}
