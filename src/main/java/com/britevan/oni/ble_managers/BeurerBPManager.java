package com.britevan.oni.ble_managers;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.util.Log;

import com.britevan.oni.callbacks.BPMManagerCallbacks;
import com.britevan.oni.utilities.Utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Deque;
import java.util.LinkedList;
import java.util.UUID;

import no.nordicsemi.android.ble.BleManager;
import no.nordicsemi.android.ble.Request;
import no.nordicsemi.android.log.Logger;

/**
 * BeurerBPManager is responsible for communication with the blood pressure
 * peripheral. It enables indications on the Blood Pressure Measurement
 * characteristic and reports the parsed measurements to the callbacks.
 */
public class BeurerBPManager extends BleManager<BPMManagerCallbacks> {
	/**
	 * Blood Pressure service UUID
	 */
	public final static UUID BP_SERVICE_UUID = UUID
			.fromString("00001810-0000-1000-8000-00805f9b34fb");
	/**
	 * Blood Pressure Measurement characteristic UUID
	 */
	private static final UUID BPM_CHARACTERISTIC_UUID = UUID
			.fromString("00002A35-0000-1000-8000-00805f9b34fb");
	/**
	 * Intermediate Cuff Pressure characteristic UUID
	 */
	private static final UUID ICP_CHARACTERISTIC_UUID = UUID
			.fromString("00002A36-0000-1000-8000-00805f9b34fb");

	private BluetoothGattCharacteristic mBPMCharacteristic, mICPCharacteristic;


	private static BeurerBPManager managerInstance = null;

	/**
	 * Synchronized lazy singleton; the first context passed in is kept for the life of the
	 * instance.
	 */
	public static synchronized BeurerBPManager getBPMManager(Context context) {
		if (managerInstance == null) {
			managerInstance = new BeurerBPManager(context);
		}
		return managerInstance;
	}

	public BeurerBPManager(final Context context) {
		super(context);
		dateStored = null;
		systolicStored = 0.0f;
		diastolicStored = 0.0f;
		pulseStored = 0.0f;
	}

	/**
	 * Last accepted measurement. It persists across packets and is what the callbacks receive.
	 */
	public Date dateStored = null;
	public float systolicStored = 0.0f;
	public float diastolicStored = 0.0f;
	public float pulseStored = 0.0f;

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
			// Only the measurement characteristic is subscribed, by indication; intermediate cuff
			// pressure is not.
			requests.add(Request.newEnableIndicationsRequest(mBPMCharacteristic));
			return requests;
		}

		@Override
		protected boolean isRequiredServiceSupported(final BluetoothGatt gatt) {
			final BluetoothGattService service = gatt
					.getService(BP_SERVICE_UUID);
			if (service != null) {
				mBPMCharacteristic = service
						.getCharacteristic(BPM_CHARACTERISTIC_UUID);
			}
			return mBPMCharacteristic != null;
		}

		@Override
		protected boolean isOptionalServiceSupported(final BluetoothGatt gatt) {
			return mICPCharacteristic != null;
		}

		@Override
		protected void onDeviceDisconnected() {
			// Cleared so the next connection looks the characteristics up again.
			mICPCharacteristic = null;
			mBPMCharacteristic = null;
		}

		@Override
		protected void onCharacteristicNotified(
				final BluetoothGatt gatt,
				final BluetoothGattCharacteristic characteristic) {
			Logger.a(mLogSession, "\"" + characteristic + "\" received");
			parseBPMValue(gatt, characteristic);
		}

		@Override
		protected void onCharacteristicIndicated(
				final BluetoothGatt gatt,
				final BluetoothGattCharacteristic characteristic) {
			Logger.a(mLogSession, "\"" + characteristic + "\" received");
			// Indications and notifications go through the same parser.
			parseBPMValue(gatt, characteristic);
		}

		private void parseBPMValue(final BluetoothGatt gatt,
								   final BluetoothGattCharacteristic characteristic) {

			Log.d("tiamdmobile", "Parse BPM Value");
			int index = 0;
			final int flags = characteristic.getIntValue(
					BluetoothGattCharacteristic.FORMAT_UINT8, index);
			// Bit 0 of the flags selects the pressure unit, 0 for mmHg and 1 for kPa, and is
			// passed through unchanged.
			final int unit = flags & 0x01;
			index += 1;
			// Packets from any other characteristic are ignored after the flags byte is read.
			if (BPM_CHARACTERISTIC_UUID.equals(characteristic.getUuid())) {
				float systolic,diastolic,meanArterialPressure,pulseRate = 0; int year = 0,month = 0,day = 0,hour = 0,minutes = 0,seconds = 0;
				{
					// Read blood pressure value
					 systolic = characteristic.getFloatValue(
							BluetoothGattCharacteristic.FORMAT_SFLOAT, index);

					 diastolic = characteristic.getFloatValue(
							BluetoothGattCharacteristic.FORMAT_SFLOAT, index + 2);

					 meanArterialPressure = characteristic.getFloatValue(
							BluetoothGattCharacteristic.FORMAT_SFLOAT, index + 4);
					index += 6;
				}
				{
					// Read timestamp, present when bit 1 of the flags is set
					if ((flags & 0x02) > 0) {
						// The timestamp starts at byte 7, after 1 flags byte and three 2-byte
						// SFLOATs. It is a little-endian UINT16 year followed by six single bytes
						// ending at byte 13, so a pulse rate that follows it starts at 14.
						year = characteristic.getIntValue(
								BluetoothGattCharacteristic.FORMAT_UINT16, index);
						month = characteristic.getIntValue(
								BluetoothGattCharacteristic.FORMAT_UINT8,
								index + 2);
						day = characteristic.getIntValue(
								BluetoothGattCharacteristic.FORMAT_UINT8,
								index + 3);
						 hour = characteristic.getIntValue(
								BluetoothGattCharacteristic.FORMAT_UINT8,
								index + 4);
						 minutes = characteristic.getIntValue(
								BluetoothGattCharacteristic.FORMAT_UINT8,
								index + 5);
						 seconds = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8,
								index + 6);
						index += 7;
					}
					// Pulse rate, present when bit 2 of the flags is set; 0 when it is absent
					if ((flags & 0x04) > 0) {
						pulseRate = characteristic.getFloatValue(
								BluetoothGattCharacteristic.FORMAT_SFLOAT,
								index);
					}
				}


				Log.d("Tiaperipheral", "Systolic : "+systolic+" Diastolic:  "+diastolic+" time: "+year+"-"+month+"-"+day+" "+hour+":"+minutes+":"+seconds );
				Date newdate = null;
				try {
					 // Fields are not zero-padded, such as "-3-5 9:7:2", and the numeric parse
					 // accepts that. The default time zone is used, and without a timestamp or on
					 // failure newdate stays null.
					 if ((flags & 0x02) > 0)
						 newdate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(year+"-"+month+"-"+day+" "+hour+":"+minutes+":"+seconds);

				} catch (ParseException e) {
					e.printStackTrace();
				}
				// Stored values are replaced for the first reading, a reading without a date, or
				// when Utils.checkDate accepts the new date against the stored one.
				if(dateStored == null || newdate == null || Utils.checkDate(newdate, dateStored)){
					dateStored = newdate;
					systolicStored = systolic;
					diastolicStored =diastolic;
					pulseStored = pulseRate;
				}
				Log.d("Tiaperipheral", "pulseRate: "+pulseRate);
				// Always reports the stored values, which may come from an earlier packet than
				// this one.
				mCallbacks.onBloodPressureMeasurementRead(gatt.getDevice(),
						systolicStored, diastolicStored, pulseStored, unit, "");
				mCallbacks.onPulseRateRead(gatt.getDevice(), pulseStored, "");

			}
		}
	};


}
