/*
 * Scans for Bluetooth LE devices whose advertised names match a fixed list, then hands the first
 * match to a device-specific BleManager that a subclass supplies. On create it checks BLE support,
 * builds the Lollipop scan callback and starts a scan. startScan first checks location settings
 * and runtime permissions, then either asks to enable Bluetooth or builds service-UUID filters
 * from the subclass and calls scanLeDevice. The scan callbacks and the BleManagerCallbacks methods
 * share the mDeviceConnected flag: an accepted result sets it so later results are ignored, and a
 * disconnect or scan failure clears it so onResume scans again. The flag and device name survive
 * recreation through the saved-instance bundle.
 */
package com.britevan.oni.activities;

import android.Manifest;
import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelUuid;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.RequiresApi;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.britevan.oni.R;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import no.nordicsemi.android.ble.BleManager;
import no.nordicsemi.android.ble.BleManagerCallbacks;

/**
 * BleProfileActivity is an abstract activity that handles Bluetooth initialization, scanner, and GATTS connection in order to simplify the
 * implementation of the target Android BLE device activities.
 */
public abstract class BleProfileActivity extends BaseActivity implements BleManagerCallbacks {
	/**
	 * Name of the device last accepted by the Lollipop-and-later scan callback.
	 */
	private String pickedDeviceName = "";
	/**
	 * Request code for the system enable-Bluetooth prompt that startScan opens when the adapter is
	 * off or missing.
	 */
	public static final int REQUEST_ENABLE_BT = 2;
	/**
	 * Request code for the location settings dialog opened from the result callback in
	 * setLocationRequest.
	 */
	public static final int REQUEST_CHECK_LOCATION_SERVICES = 3;
	private static final int REQUEST_PERMISSION_REQ_CODE = 34;
	private static final String TAG = "BleActivity";

	/**
	 * Bundle keys shared by onSaveInstanceState and onRestoreInstanceState.
	 */
	private static final String SIS_DEVICE_NAME = "device_name";
	private static final String SIS_CONNECTION_STATUS = "connection_status";

	/**
	 * Built by initializeManager for each new connection, and built again on restore while a
	 * connection is open.
	 */
	protected BleManager<? extends BleManagerCallbacks> mBleManager;
	private String mDeviceName;
	/**
	 * Human-readable state in the form "<name>  : <state>", rewritten by each connection callback;
	 * for a device named X that has just connected it reads "X  : Connected.".
	 */
	public String deviceStatus = "";
	public String deviceName = "";
	private BluetoothAdapter mBluetoothAdapter;
	private View mPermissionRationale;
	private BluetoothLeScanner mLEScanner;
	private BluetoothManager mBluetoothManager;
	private ScanCallback mScanCallback;
	private BluetoothAdapter.LeScanCallback mLeScanCallback;
	/**
	 * True from the moment a scan result is accepted, while the connection is being opened, until
	 * onDeviceDisconnected or onScanFailed; while true, scan results are ignored and onResume does
	 * not rescan.
	 */
	public boolean mDeviceConnected = false;
	/**
	 * Filters and settings are built in startScan on Lollipop and later and are then passed to the
	 * scanner by scanLeDevice(true).
	 */
	private List<ScanFilter> filters;
	private ScanSettings settings;

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Ensure BLE is supported on this device
		ensureBLESupported();

		if (mScanCallback != null) {
			Log.d("Peripherals", "onCreate: mScanCallback = null");
			mScanCallback = null;
		}
		// initScanCallback must run before startScan, because scanLeDevice(true) hands
		// mScanCallback to the scanner, which needs a non-null callback.
		initScanCallback();
		startScan();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Skips the rescan while a connection is open or being opened, so returning to the screen
		// does not start a second connection.
		if (!mDeviceConnected)
			startScan();

	}


	@Override
	protected void onStop() {
		super.onStop();
		Log.d("Peripherals", "onStop: ");
	}


	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.d("Peripherals", "onDestroy: scanLeDevice false");
		// scanLeDevice(false) dereferences mLEScanner and sets mScanCallback to null, so this
		// guard keeps a second stop from running. Before Lollipop it stops the legacy scan, which
		// has a callback once it has started.
		if ((mLEScanner != null && mScanCallback != null) || mLeScanCallback != null)
			scanLeDevice(false);
		Log.d("Peripherals", "onStop: " + mScanCallback);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private void startScan() {
		// The settings check answers asynchronously; the scan below does not wait for its dialog.
		setLocationRequest();

		// Scanning needs both location permissions; without them the else branch shows a rationale
		// or asks for them.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
				ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
			if (mPermissionRationale != null)
				mPermissionRationale.setVisibility(View.GONE);
			mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
			mBluetoothAdapter = mBluetoothManager.getAdapter();

			// A missing or disabled adapter leads to the system enable-Bluetooth prompt instead of
			// a scan, and its result returns with REQUEST_ENABLE_BT.
			if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					mLEScanner = mBluetoothAdapter.getBluetoothLeScanner();
					// Low-latency mode scans continuously for the quickest discovery.
					settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
					filters = new ArrayList<>();

					// getFilterUUID must return at least nine UUIDs: indices 0 to 8 are read, so a
					// shorter list throws IndexOutOfBoundsException and any entries after the
					// ninth are ignored. The filters in one list are OR-ed, so a device passes by
					// advertising any one of these service UUIDs.
					ArrayList<java.util.UUID> uuids = getFilterUUID();
					filters.add(new ScanFilter.Builder().setServiceUuid(new ParcelUuid(uuids.get(0))).build());
					filters.add(new ScanFilter.Builder().setServiceUuid(new ParcelUuid(uuids.get(1))).build());
					filters.add(new ScanFilter.Builder().setServiceUuid(new ParcelUuid(uuids.get(2)))
							.build());
					filters.add(new ScanFilter.Builder().setServiceUuid(new ParcelUuid(uuids.get(3))).build());
					filters.add(new ScanFilter.Builder().setServiceUuid(new ParcelUuid(uuids.get(4))).build());
					filters.add(new ScanFilter.Builder().setServiceUuid(new ParcelUuid(uuids.get(5))).build());
					filters.add(new ScanFilter.Builder().setServiceUuid(new ParcelUuid(uuids.get(6)))
							.build());
					filters.add(new ScanFilter.Builder().setServiceUuid(new ParcelUuid(uuids.get(7))).build());
					filters.add(new ScanFilter.Builder().setServiceUuid(new ParcelUuid(uuids.get(8)))
							.build());
				}
				// Before Lollipop no filters are built; the legacy scan reports every device and
				// the callback filters by name alone.
				scanLeDevice(true);
			} else {
				final Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
				startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
			}
		} else {
			// The rationale view is shown when the system says a rationale is due and the view is
			// hidden. On a later call, with the view already visible, no view present, or no
			// rationale due, the permissions are requested directly.
			if (mPermissionRationale != null
					&& ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_COARSE_LOCATION)
					&& mPermissionRationale.getVisibility() == View.GONE) {
				mPermissionRationale.setVisibility(View.VISIBLE);
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_PERMISSION_REQ_CODE);
			}
		}
	}

	/**
	 * Finishes the activity if the device does not support Bluetooth LE.
	 */
	private void ensureBLESupported() {
		if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
			Toast.makeText(this, R.string.not_support, Toast.LENGTH_LONG).show();
			// finish() only schedules closing, so the rest of onCreate, including the scan start,
			// still runs.
			finish();
		}
	}

	/**
	 * Checks the location settings and asks the user to enable location if they are not satisfied.
	 */
	private void setLocationRequest() {
		// A new client is built and connected on every call; the settings check is queued on it
		// and answered through the callback below.
		final GoogleApiClient googleApiClient = new GoogleApiClient.Builder(this)
				.addApi(LocationServices.API)
				.build();
		googleApiClient.connect();
		final LocationRequest mLocationRequest = LocationRequest.create()
				.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
				.setInterval(10 * 1000)        // 10 seconds, in milliseconds
				.setFastestInterval(1000);     // 1 second, in milliseconds

		final LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
				.addLocationRequest(mLocationRequest);

		builder.setAlwaysShow(true);

		final PendingResult<LocationSettingsResult> result = LocationServices.SettingsApi.checkLocationSettings(googleApiClient, builder.build());
		result.setResultCallback(new ResultCallback<LocationSettingsResult>() {
			@Override
			public void onResult(final LocationSettingsResult result) {
				final Status status = result.getStatus();
				// Only RESOLUTION_REQUIRED acts: it opens the system dialog, whose result returns
				// with REQUEST_CHECK_LOCATION_SERVICES. The other codes are only logged.
				switch (status.getStatusCode()) {
					case LocationSettingsStatusCodes.SUCCESS:
						// All location settings are satisfied.
						Log.i(TAG, "All location settings are satisfied.");
						break;
					case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
						Log.i(TAG, "Location settings are not satisfied. Show the user a dialog to " +
								"upgrade location settings ");
						try {
							// Show the dialog by calling startResolutionForResult().
							status.startResolutionForResult(BleProfileActivity.this, REQUEST_CHECK_LOCATION_SERVICES);
						} catch (IntentSender.SendIntentException e) {
							Log.i(TAG, "PendingIntent unable to execute request.");
						}
						break;
					case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
						Log.i(TAG, "Location settings are inadequate, and cannot be fixed here. Dialog " +
								"not created.");
						break;
				}
			}
		});
	}


	/**
	 * Starts or stops scanning with the API that matches the platform level. A start on Lollipop
	 * and later needs startScan to have set mLEScanner, filters and settings, and initScanCallback
	 * to have set mScanCallback; before Lollipop a fresh legacy callback is built on every start.
	 * A stop flushes batched results to the callback before stopping, then drops mScanCallback, so
	 * any later start needs initScanCallback again.
	 */
	public void scanLeDevice(final boolean enable) {
		Log.d("Peripherals", "startScan:...." + enable);
		if (enable) {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
				initLeScanCallBack();
				mBluetoothAdapter.startLeScan(mLeScanCallback);
			} else {
				Log.i("scan", "start");
				mLEScanner.startScan(filters, settings, mScanCallback);

			}
		} else {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
				mBluetoothAdapter.stopLeScan(mLeScanCallback);
			} else {
				mLEScanner.flushPendingScanResults(mScanCallback);
				//Stops an ongoing Bluetooth LE device scan.
				mLEScanner.stopScan(mScanCallback);
			}
			mScanCallback = null;
		}
	}

	@TargetApi(Build.VERSION_CODES.KITKAT)
	public void initLeScanCallBack() {
		mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
			@Override
			public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
				// As on Lollipop and later, results are ignored while a connection is open or being
				// opened.
				if (!mDeviceConnected && device.getName() != null && (device.getName().contains("A&D_UC-352BLE") || device.getName().contains("Nonin3230") || device.getName().contains("A&D_UA-651BLE"))) {
					mDeviceConnected = true;
					connectDevice(device, device.getName());
				}
			}
		};
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public void initScanCallback() {
		Log.d("Peripherals", "initScanCallback");
		mScanCallback = new ScanCallback() {
			@Override
			public void onScanResult(final int callbackType, final ScanResult result) {
				Log.i("callbackType", String.valueOf(callbackType));
				Log.i("result", result.toString());

				if (result.getDevice().getName() != null) {

					BluetoothDevice btDevice = result.getDevice();

					Log.d("Peripherals", "OnScan Result..., name:" + btDevice.getName() + " / status :" + mBluetoothManager.getConnectionState(result.getDevice(), BluetoothProfile.GATT));
					if (!mDeviceConnected) {
						// Skips devices the system already holds a GATT connection to, so a linked
						// device is not connected twice.
						if (mBluetoothManager.getConnectionState(result.getDevice(), BluetoothProfile.GATT) == BluetoothProfile.STATE_DISCONNECTED) {

							if (btDevice.getName().contains("A&D_UC-352BLE") || btDevice.getName().contains("A&D_UA-651BLE") || btDevice.getName().contains("A&D_UT201BLEA") ||
									btDevice.getName().contains("MyScale") || btDevice.getName().contains("BLEsmart") || btDevice.getName().contains("A&D_UC-352BLE") || btDevice.getName().contains("PO60")
									|| btDevice.getName().contains("meter+") || btDevice.getName().contains("BM77") || btDevice.getName().contains("MightySat") || btDevice.getName().contains("FT95") || btDevice.getName().contains("BF700") || btDevice.getName().contains("Nonin3230")) {
								Log.d("Peripherals", "OnScan Inside ..............." + btDevice.getName() + " / mDeviceConnected = true");

								// Set before connectDevice so that results arriving while the
								// connection opens are ignored.
								mDeviceConnected = true;
								deviceName = btDevice.getName();
								connectDevice(btDevice, btDevice.getName());
								pickedDeviceName = btDevice.getName();
							}
						}
					}
				}
			}

			@Override
			public void onScanFailed(final int errorCode) {
				super.onScanFailed(errorCode);
				Log.d("Peripherals", "onScanFailed: mDeviceConnected = false");
				mDeviceConnected = false;
			}
		};
	}

	/**
	 * The name is stored first so onSaveInstanceState can save it. The subclass then builds a
	 * manager for that name, which opens the GATT connection and reports back through the
	 * BleManagerCallbacks methods below.
	 */
	private void connectDevice(final BluetoothDevice device, final String name) {
		mDeviceName = name;
		mBleManager = initializeManager(mDeviceName);
		mBleManager.connect(device);

	}


	/**
	 * Subclass hook that returns the manager for the named device; it is called on each new
	 * connection and again on restore while a connection is open.
	 */
	protected abstract BleManager<? extends BleManagerCallbacks> initializeManager(String deviceName);

	@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
	@Override
	public void onDeviceConnecting(final BluetoothDevice device) {
		Log.d("Peripherals", "onDeviceConnecting: ");
		deviceStatus = device.getName() + "  : Connecting...";


	}

	@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
	@Override
	public void onDeviceConnected(final BluetoothDevice device) {
		Log.d("Peripherals", "onDeviceConnected: " + device.getName());
		deviceStatus = device.getName() + "  : Connected.";


	}

	@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
	@Override
	public void onDeviceDisconnecting(final BluetoothDevice device) {
		Log.d("Peripherals", "onDeviceDisconnecting: " + device.getName());
		deviceStatus = device.getName() + "  : Disconnecting..";

	}

	@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
	@Override
	public void onDeviceDisconnected(final BluetoothDevice device) {
		Log.d("Peripherals", "onDeviceDisconnected: " + device.getName());
		deviceStatus = device.getName() + "  : Disconnected";
		// Clearing the flag lets the next matching scan result or onResume start a new connection.
		mDeviceConnected = false;

	}

	@Override
	public void onBondingRequired(final BluetoothDevice device) {
	}

	@Override
	public void onBonded(final BluetoothDevice device) {
	}

	@Override
	public void onServicesDiscovered(final BluetoothDevice device, final boolean optionalServicesFound) {
		Log.d("Peripherals", "onServicesDiscovered: " + device.getName());


	}

	@Override
	public void onDeviceReady(final BluetoothDevice device) {
		Log.d("Peripherals", "onDeviceReady: " + device.getName());


	}

	@Override
	public void onDeviceNotSupported(final BluetoothDevice device) {
	}

	@Override
	public void onError(final BluetoothDevice device, final String message, final int errorCode) {

	}

	/**
	 * Subclass hook giving the service UUIDs used as scan filters; startScan reads exactly the
	 * first nine.
	 */
	protected abstract ArrayList<java.util.UUID> getFilterUUID();

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);

		// Saves whether a connection is open or opening, together with the name stored by
		// connectDevice.
		outState.putBoolean(SIS_CONNECTION_STATUS, mDeviceConnected);
		outState.putString(SIS_DEVICE_NAME, mDeviceName);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		mDeviceConnected = savedInstanceState.getBoolean(SIS_CONNECTION_STATUS);
		mDeviceName = savedInstanceState.getString(SIS_DEVICE_NAME);
		// The connection outlives the old instance in the subclass's shared manager, which takes
		// this instance's callbacks.
		if (mDeviceConnected)
			mBleManager = initializeManager(mDeviceName);
	}
}
