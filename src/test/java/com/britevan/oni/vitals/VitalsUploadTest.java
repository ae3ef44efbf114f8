package com.britevan.oni.vitals;

import android.Manifest;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.britevan.oni.R;
import com.britevan.oni.TestSupport;
import com.britevan.oni.activities.HomeActivity;
import com.britevan.oni.activities.PatientListActivity;
import com.britevan.oni.devices.BleDevice;
import com.britevan.oni.devices.WeightScale;
import com.britevan.oni.models.Vital;
import com.britevan.oni.stub.StubServer;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Locale;

import static com.britevan.oni.TestSupport.waitFor;
import static com.britevan.oni.vitals.VitalsScreens.row;
import static com.britevan.oni.vitals.VitalsScreens.shown;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J25: the chosen vitals uploaded to a patient found by search, with the EHR report photo; the unit conversions. */
@RunWith(RobolectricTestRunner.class)
public class VitalsUploadTest {
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.server();
        VitalsScreens.loggedIn();
    }

    private PatientListActivity pickPatient(PatientListActivity list, String search, String shownName) {
        ((EditText) list.findViewById(R.id.edtSearch)).setText(search);
        waitFor(() -> shown(list).contains(shownName));
        row(list.findViewById(R.id.recycler_patient), shownName).performClick();
        list.findViewById(R.id.btn_ok).performClick();
        waitFor(list::isFinishing);
        return list;
    }

    private JsonObject savedVitals(String patientId) {
        StubServer.Request saved = server.received.get(server.received.size() - 1);
        assertEquals("saveVitalsNew", saved.path);
        assertEquals(patientId, saved.get("patient_id"));
        assertEquals("101", saved.get("user_id"));
        return JsonParser.parseString(saved.get("vital_details")).getAsJsonObject();
    }

    @Test
    public void chosenReadingGoesToThePatientFoundBySearch() {
        BleDevice.bluetoothOn();
        WeightScale scale = new WeightScale();
        scale.advertise();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        scale.measure(154.0, true);

        home.findViewById(R.id.btn_upload).performClick();
        assertEquals("Select the vitals to upload", ShadowToast.getTextOfLatestToast());
        row(home.findViewById(R.id.recycler_vitals), "154.0 lb").performClick();
        home.findViewById(R.id.btn_upload).performClick();
        PatientListActivity list = TestSupport.next(PatientListActivity.class);

        list.findViewById(R.id.btn_ok).performClick();
        assertEquals("Please select a patient", ShadowToast.getTextOfLatestToast());
        assertFalse(shown(list).contains("Wongsa"));
        pickPatient(list, "chanida", "Chanida Wongsa");

        JsonObject vitals = savedVitals("P203");
        assertEquals("[weight]", vitals.keySet().toString());
        assertEquals("69.9", vitals.getAsJsonObject("weight").get("value").getAsString());
        assertEquals("Uploaded successfully", ShadowToast.getTextOfLatestToast());
        assertEquals(1, server.data().getAsJsonObject("vitals_saved").getAsJsonArray("P203").size());
    }

    @Test
    public void reportPhotoIsShownAndUploadedAfterTheVitals() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE);
        BleDevice.bluetoothOn();
        WeightScale scale = new WeightScale();
        scale.advertise();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        scale.measure(72.5, false);

        TestSupport.freshFileProvider();
        View ehr = row(home.findViewById(R.id.recycler_vitals), "EHR");
        ehr.findViewById(R.id.text_unit).performClick();
        byte[] photo = TestSupport.takePhoto(home);
        ImageView report = row(home.findViewById(R.id.recycler_vitals), "EHR").findViewById(R.id.image_ehrReport);
        assertEquals(View.VISIBLE, report.getVisibility());
        assertNotNull(report.getDrawable());

        row(home.findViewById(R.id.recycler_vitals), "72.5 KG").performClick();
        row(home.findViewById(R.id.recycler_vitals), "EHR").performClick();
        home.findViewById(R.id.btn_upload).performClick();
        pickPatient(TestSupport.next(PatientListActivity.class), "chanida", "Chanida Wongsa");

        StubServer.Request vitals = server.received.get(server.received.size() - 2);
        assertEquals("saveVitalsNew", vitals.path);
        assertEquals("72.5", JsonParser.parseString(vitals.get("vital_details")).getAsJsonObject()
                .getAsJsonObject("weight").get("value").getAsString());
        StubServer.Request upload = server.received.get(server.received.size() - 1);
        assertEquals("uploadrecords", upload.path);
        assertEquals("P203", upload.get("patient_id"));
        assertArrayEquals(photo, upload.files.get(0).bytes);
        assertEquals(1, server.data().getAsJsonObject("patient_records").getAsJsonArray("P203").size());
    }

    private static Vital vital(String title, String value, String unit) {
        Vital vital = new Vital();
        vital.setTitle(title);
        vital.setValue(value);
        vital.setUnit(unit);
        vital.setReadingTime("2026-12-17 10:00:00");
        return vital;
    }

    @Test
    public void unitsAreConvertedForTheServer() {
        Vital pressure = vital("Blood pressure", "128/84", "mmHg");
        pressure.setSystolicValue("128");
        pressure.setDiastolicValue("84");
        pressure.setPulseRateValue("66");
        ArrayList<Vital> vitals = new ArrayList<>();
        vitals.add(pressure);
        vitals.add(vital("Temperature", "99.5", "F"));
        vitals.add(vital("Height", "168", "cm"));
        vitals.add(vital("Glucose", "5.5", "mmol/L"));
        vitals.add(vital("Weight", "0", "KG"));
        Intent intent = new Intent().putParcelableArrayListExtra("selectedVitals", vitals);
        pickPatient(Robolectric.buildActivity(PatientListActivity.class, intent).setup().get(), "MRN0202", "Boonmee Rakdee");

        JsonObject sent = savedVitals("P202");
        assertEquals("128", sent.getAsJsonObject("systolic").get("value").getAsString());
        assertEquals("84", sent.getAsJsonObject("diastolic").get("value").getAsString());
        assertEquals("66", sent.getAsJsonObject("pulse").get("value").getAsString());
        assertEquals(37.5, sent.getAsJsonObject("temparature").get("value").getAsDouble(), 0.001);
        assertEquals("168", sent.getAsJsonObject("height").get("value").getAsString());
        assertEquals("99.1", sent.getAsJsonObject("glucose").get("value").getAsString());
        assertEquals("2026-12-17 10:00:00", sent.getAsJsonObject("glucose").get("time").getAsString());
        assertFalse(sent.has("weight"));
        assertTrue(sent.has("height"));
    }

    @Test
    public void convertedUnitsKeepTheDecimalPointInACommaLocale() {
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        try {
            ArrayList<Vital> vitals = new ArrayList<>();
            vitals.add(vital("Weight", "154.0", "lb"));
            vitals.add(vital("Glucose", "5.5", "mmol/L"));
            Intent intent = new Intent().putParcelableArrayListExtra("selectedVitals", vitals);
            pickPatient(Robolectric.buildActivity(PatientListActivity.class, intent).setup().get(), "MRN0202", "Boonmee Rakdee");

            JsonObject sent = savedVitals("P202");
            assertEquals("69.9", sent.getAsJsonObject("weight").get("value").getAsString());
            assertEquals("99.1", sent.getAsJsonObject("glucose").get("value").getAsString());
        } finally {
            Locale.setDefault(locale);
        }
    }
}
