/*
 * Runs the vitals screen on BleProfileActivity. initializeManager picks a device manager from the
 * device name and makes this activity its callback. Each reading callback then writes into one of
 * six Vital cards held in a list the adapter draws. Card taps toggle selection, and Upload sends
 * the selected cards to the patient list. The report photo and the ECG belt choice go through
 * startActivityForResult and come back in onActivityResult, told apart by request code.
 */
package com.britevan.oni.activities;

import android.Manifest;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.britevan.oni.R;
import com.britevan.oni.adapters.HomeRecyclerAdapter;
import com.britevan.oni.app.TiaPerpheralApp;
import com.britevan.oni.ble_managers.ADTempManager;
import com.britevan.oni.ble_managers.BYH03ScaleManager;
import com.britevan.oni.ble_managers.BeurerBPManager;
import com.britevan.oni.ble_managers.BeurerPulseOxiManager;
import com.britevan.oni.ble_managers.BeurerWeightManager;
import com.britevan.oni.ble_managers.PulseOxiManager;
import com.britevan.oni.ble_managers.TemperatureManager;
import com.britevan.oni.ble_managers.WeightManager;
import com.britevan.oni.callbacks.BPMManagerCallbacks;
import com.britevan.oni.callbacks.BYH03ManagerCallbacks;
import com.britevan.oni.callbacks.PulseOxiManagerCallbacks;
import com.britevan.oni.callbacks.TemperatureManagerCallbacks;
import com.britevan.oni.callbacks.WeightManagerCallbacks;
import com.britevan.oni.models.Patient;
import com.britevan.oni.models.Vital;
import com.britevan.oni.utilities.Utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.UUID;

import no.nordicsemi.android.ble.BleManager;
import no.nordicsemi.android.ble.BleManagerCallbacks;

/**
 * The vitals screen: connects the first supported device the scan finds and shows its readings on
 * the cards. Tapping a card selects it for the upload to a patient.
 */
public class HomeActivity extends BleProfileActivity implements BPMManagerCallbacks, TemperatureManagerCallbacks,
        WeightManagerCallbacks, BYH03ManagerCallbacks, PulseOxiManagerCallbacks, HomeRecyclerAdapter.HomeAdapterEvent {

    private TextView deviceStatusText;
    private HomeRecyclerAdapter homeRecyclerAdapter;
    /**
     * The adapter draws this list, so the order of the addVital calls below is the order of the
     * cards.
     */
    private ArrayList<Vital> vitals = new ArrayList<>();
    /**
     * Each card is also kept in its own field, so a reading callback updates it without searching
     * the list.
     */
    private Vital pressureVital, pulseOximeterVital, temperatureVital, weightVital, heightVital, ehrVital;
    /**
     * The request codes separate the two results in onActivityResult; 9 is also the code of the
     * camera permission request.
     */
    private static final int REQUEST_IMAGE_CAPTURE = 9, REQUEST_ECG_PATIENT = 10;
    /**
     * Set just before the camera opens and read when its result comes back, since the image is
     * written to this file rather than returned.
     */
    private String photoPath;
    private TextView ecgPatientText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        setToolBar(getString(R.string.vitals));
        setNavigationDrawer();
        // Readings arrive only after the connection the scan in super.onCreate may have started.
        pressureVital = addVital(R.string.pressure, getString(R.string.unit_mmhg));
        pulseOximeterVital = addVital(R.string.pulse_oximeter, getString(R.string.unit_pulse_spo2));
        temperatureVital = addVital(R.string.temperature, "C");
        weightVital = addVital(R.string.weight, "KG");
        heightVital = addVital(R.string.height, "cm");
        ehrVital = addVital(R.string.ehr, getString(R.string.take_report_photo));

        deviceStatusText = findViewById(R.id.text_device_status);
        ecgPatientText = findViewById(R.id.text_ecg_patient);
        showDeviceStatus();
        RecyclerView recyclerView = findViewById(R.id.recycler_vitals);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        homeRecyclerAdapter = new HomeRecyclerAdapter(vitals, this, this);
        recyclerView.setAdapter(homeRecyclerAdapter);
        // A tap flips the card's selection and redraws every card; uploadVitals later sends only
        // the selected ones.
        homeRecyclerAdapter.setItemSelectedListener(vital -> {
            vital.setSelected(!vital.isSelected());
            homeRecyclerAdapter.notifyDataSetChanged();
        });

        findViewById(R.id.btn_upload).setOnClickListener(v -> uploadVitals());
        findViewById(R.id.btn_and_bp).setOnClickListener(v -> onANDBPClick());
        // The button passes position 0, which onCardReaderImageClick ignores.
        findViewById(R.id.btn_card_reader).setOnClickListener(v -> onCardReaderImageClick(0));
        findViewById(R.id.btn_coordinators).setOnClickListener(v -> gotoActivity(DoctorsListActivity.class));
        findViewById(R.id.btn_ecg).setOnClickListener(v -> chooseBeltSize());
        findViewById(R.id.btn_continue).setOnClickListener(v -> {
            // The visit goes on: vitals, pain scale, intake form.
            Intent intent = new Intent(this, PainScaleHistoryActivity.class);
            // The appointment extra is added only when the app instance holds one.
            if (TiaPerpheralApp.getInstance().getAppointment() != null) {
                intent.putExtra("appointment", TiaPerpheralApp.getInstance().getAppointment());
            }
            startActivity(intent);
        });
    }

    private void chooseBeltSize() {
        // The chosen size goes with the ECG flag to the patient list, whose result returns to
        // onActivityResult under REQUEST_ECG_PATIENT.
        String[] sizes = getResources().getStringArray(R.array.belt_sizes);
        new AlertDialog.Builder(this).setTitle(R.string.belt_size).setItems(sizes, (dialog, which) -> {
            Intent intent = new Intent(this, PatientListActivity.class);
            intent.putExtra("isECGReading", true);
            intent.putExtra("beltSize", sizes[which]);
            startActivityForResult(intent, REQUEST_ECG_PATIENT);
        }).show();
    }

    private Vital addVital(int title, String unit) {
        Vital vital = new Vital();
        vital.setTitle(getString(title));
        // Cards start with an empty value; the EHR card's unit holds the photo prompt text.
        vital.setValue("");
        vital.setUnit(unit);
        vitals.add(vital);
        return vital;
    }

    private void uploadVitals() {
        ArrayList<Vital> selectedVitals = new ArrayList<>();
        for (Vital vital : vitals) {
            if (vital.isSelected()) {
                selectedVitals.add(vital);
            }
        }
        // With nothing selected, only a toast is shown and no screen opens.
        if (selectedVitals.isEmpty()) {
            showToast(getString(R.string.select_vitals));
            return;
        }
        Intent intent = new Intent(this, PatientListActivity.class);
        intent.putParcelableArrayListExtra("selectedVitals", selectedVitals);
        // The photo path goes along only when the EHR card is selected and has a photo; otherwise
        // only the cards are sent.
        if (ehrVital.isSelected() && ehrVital.getImgFilePath() != null) {
            intent.putExtra("filePath", ehrVital.getImgFilePath());
        }
        startActivity(intent);
    }

    /**
     * The manager for the name BleProfileActivity matched. No manager reads "meter+" devices; they
     * get the blood pressure manager, which finds no service it knows and reports them unsupported.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    @Override
    protected BleManager<? extends BleManagerCallbacks> initializeManager(String deviceName) {
        // The raw BleManager type lets managers with different callback types share one variable
        // and one setGattCallbacks call.
        BleManager manager;
        // Names are checked with contains in this order, and the first match wins. For example, a
        // name holding "PO60" gets the Beurer pulse-oximeter manager, and a name matching nothing
        // falls through to the blood pressure manager.
        if (deviceName.contains("A&D_UT201BLEA")) {
            manager = ADTempManager.getTempMManager(this);
        } else if (deviceName.contains("FT95")) {
            manager = TemperatureManager.getTempMManager(this);
        } else if (deviceName.contains("A&D_UC-352BLE")) {
            manager = WeightManager.getWeightManager(this);
        } else if (deviceName.contains("BF700")) {
            manager = BeurerWeightManager.getWeightManager(this);
        } else if (deviceName.contains("MyScale")) {
            manager = BYH03ScaleManager.getBYH03ScaleManager(this);
        } else if (deviceName.contains("PO60")) {
            manager = BeurerPulseOxiManager.getPulseOxiManager(this);
        } else if (deviceName.contains("Nonin3230") || deviceName.contains("MightySat")) {
            manager = PulseOxiManager.getPulseOxiManager(this);
        } else {
            manager = BeurerBPManager.getBPMManager(this);
        }
        // Registering this activity routes the chosen manager's readings to the callback methods
        // below.
        manager.setGattCallbacks(this);
        return manager;
    }

    @Override
    protected ArrayList<UUID> getFilterUUID() {
        // Builds a fresh list on each call: each manager's service UUID constant plus three more
        // services.
        return new ArrayList<>(Arrays.asList(BeurerBPManager.BP_SERVICE_UUID, TemperatureManager.TEMP_SERVICE_UUID,
                WeightManager.WEIGHT_SERVICE_UUID, BeurerWeightManager.WEIGHT_SERVICE_UUID,
                BeurerPulseOxiManager.PULSE_OXI_SERVICE_UUID, PulseOxiManager.PULSE_OXI_SERVICE_UUID,
                // Glucose (meter+), Pulse Oximeter (MightySat) and Body Composition services
                UUID.fromString("00001808-0000-1000-8000-00805f9b34fb"),
                UUID.fromString("00001822-0000-1000-8000-00805f9b34fb"),
                UUID.fromString("0000181b-0000-1000-8000-00805f9b34fb")));
    }

    private void showDeviceStatus() {
        // Connection callbacks may arrive off the main thread, so the text is set through
        // runOnUiThread. An empty status shows the scanning text.
        runOnUiThread(() -> {
            if (deviceStatusText != null) {
                deviceStatusText.setText(deviceStatus.isEmpty() ? getString(R.string.scanning) : deviceStatus);
            }
        });
    }

    /**
     * Readings may arrive off the main thread, so the card is changed and redrawn on it.
     */
    private void showReading(Vital vital, Runnable update) {
        runOnUiThread(() -> {
            update.run();
            // The reading time is stamped after the update, so the new value and its time appear
            // in one redraw.
            vital.setReadingTime(Utils.getCurrentDate());
            homeRecyclerAdapter.notifyDataSetChanged();
        });
    }

    private static String number(float value) {
        // Whole numbers drop the decimal part: 120.0 gives "120", while 98.5 stays "98.5".
        return value == (int) value ? String.valueOf((int) value) : String.valueOf(value);
    }

    @Override
    public void onDeviceConnected(BluetoothDevice device) {
        super.onDeviceConnected(device);
        showDeviceStatus();
    }

    @Override
    public void onDeviceDisconnected(BluetoothDevice device) {
        super.onDeviceDisconnected(device);
        showDeviceStatus();
    }

    @Override
    public void onBloodPressureMeasurementRead(BluetoothDevice device, float systolic, float diastolic, float pulseRate, int unit, String extra) {
        showReading(pressureVital, () -> {
            // Example: 120.0 and 80.0 give "120/80". A unit of 0 shows mmHg, and any other value
            // shows kPa. The pulseRate argument is not stored here; the card's pulse comes from
            // onPulseRateRead.
            pressureVital.setSystolicValue(number(systolic));
            pressureVital.setDiastolicValue(number(diastolic));
            pressureVital.setValue(number(systolic) + "/" + number(diastolic));
            pressureVital.setUnit(getString(unit == 0 ? R.string.unit_mmhg : R.string.unit_kpa));
        });
    }

    @Override
    public void onPulseRateRead(BluetoothDevice device, float pulseRate, String extra) {
        // The pulse goes onto the pressure card, beside its systolic and diastolic values.
        showReading(pressureVital, () -> pressureVital.setPulseRateValue(number(pulseRate)));
    }

    @Override
    public void onTemperatureValueReceived(BluetoothDevice device, double temperature, String unit) {
        showReading(temperatureVital, () -> {
            // Locale.ENGLISH keeps a dot as the decimal separator on any device locale; 36.84
            // shows as "36.8".
            temperatureVital.setValue(String.format(Locale.ENGLISH, "%.1f", temperature));
            temperatureVital.setUnit(unit);
        });
    }

    @Override
    public void onWeightMeasurementRead(BluetoothDevice device, String weight, String unit) {
        showReading(weightVital, () -> {
            weightVital.setValue(weight);
            weightVital.setUnit(unit);
        });
    }

    /**
     * When the scale reports no reading, nothing on screen changes.
     */
    @Override
    public void onWeightMeasurementNotGetting() {
    }

    @Override
    public void onBYH03WeightMeasurementRead(BluetoothDevice device, String weight, String unit) {
        // The MyScale weight lands on the same weight card as the other scales.
        onWeightMeasurementRead(device, weight, unit);
    }

    @Override
    public void onBYH03HeightMeasured(BluetoothDevice device, String height, String unit) {
        showReading(heightVital, () -> {
            heightVital.setValue(height);
            heightVital.setUnit(unit);
        });
    }

    /**
     * A missed BYH03 reading leaves the cards unchanged.
     */
    @Override
    public void onBYH03NotGettingMeasured() {
    }

    @Override
    public void onPulseRateMeasurementRead(String pulseRate, String spo2) {
        showReading(pulseOximeterVital, () -> {
            // The card value is the pulse rate; SpO2 is stored separately, and both are trimmed of
            // surrounding spaces.
            pulseOximeterVital.setValue(pulseRate.trim());
            pulseOximeterVital.setSPO2Value(spo2.trim());
        });
    }

    /**
     * Takes a photo of the report with the camera, as the uploads screen does.
     */
    @Override
    public void onEHRClick() {
        // Without camera permission, it asks for permission and returns; the camera is not opened
        // in that call.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQUEST_IMAGE_CAPTURE);
            return;
        }
        try {
            // The photo file sits in the app's own external Pictures folder. The camera writes the
            // full image there through a FileProvider URI, whose authority must match the provider
            // declared in the manifest.
            File photo = File.createTempFile("EHR_", ".jpg", getExternalFilesDir(Environment.DIRECTORY_PICTURES));
            photoPath = photo.getAbsolutePath();
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(this, "com.britevan.oni.provider", photo));
            startActivityForResult(intent, REQUEST_IMAGE_CAPTURE);
        } catch (IOException e) {
            // Without a file the camera is not opened.
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result sets the photo path, so a cancelled capture leaves the card's previous
        // photo.
        if (resultCode == RESULT_OK && requestCode == REQUEST_IMAGE_CAPTURE) {
            ehrVital.setImgFilePath(photoPath);
            homeRecyclerAdapter.notifyDataSetChanged();
        } else if (resultCode == RESULT_OK && requestCode == REQUEST_ECG_PATIENT) {
            // The patient returned by the list fills the ECG line with first name, last name and
            // belt size, and the line is then shown.
            Patient patient = data.getParcelableExtra("patient");
            ecgPatientText.setText(getString(R.string.ecg_patient, patient.getPatientName() + " " + patient.getLastName(), patient.getBeltSize()));
            ecgPatientText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onPlayImageClick(int position) {
        // Toggles the card's playing state and redraws all cards.
        vitals.get(position).setPlaying(!vitals.get(position).isPlaying());
        homeRecyclerAdapter.notifyDataSetChanged();
    }

    @Override
    public void onCardReaderImageClick(int position) {
        // The position is not used; the same card reader screen opens for any card.
        gotoActivity(ThaiCardReaderActivity.class);
    }

    @Override
    public void onANDBPClick() {
        gotoActivity(ANDTMBPActivity.class);
    }

    /**
     * Refresh taps do nothing here.
     */
    @Override
    public void onRefreshClick(int position) {
    }
}
