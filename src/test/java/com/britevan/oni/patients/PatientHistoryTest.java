/*
 * Tests the patient-history screen against a stub server holding seeded notes for appointment
 * A1001. setUp opens the screen and waits until the seeded general note has loaded, so every test
 * starts from fetched data. The tests save edited notes and reopen the screen to see them come
 * back, and save the food and joint-disease notes through their dialogs. They also check that Back
 * asks first.
 */
package com.britevan.oni.patients;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.britevan.oni.R;
import com.britevan.oni.activities.AppointmentListActivity;
import com.britevan.oni.activities.PatientHistoryActivity;
import com.britevan.oni.stub.StubServer;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static com.britevan.oni.TestSupport.waitFor;
import static com.britevan.oni.patients.PatientsSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J17: the patient's notes fetched and saved, the food and joint-disease notes in their dialogs, Back asks. */
@RunWith(RobolectricTestRunner.class)
public class PatientHistoryTest {
    private StubServer server;
    private PatientHistoryActivity screen;
    private EditText notes;

    @Before
    public void setUp() throws Exception {
        server = com.britevan.oni.TestSupport.server();
        PatientsSupport.loggedIn();
        PatientsSupport.pick(server, "A1001");
        screen = open();
        notes = screen.findViewById(R.id.edit_text);
        // Waiting here avoids the fetch landing after a test has already typed into the field.
        waitFor(() -> notes.getText().toString().equals("Allergic to penicillin."));
    }

    private static PatientHistoryActivity open() {
        return Robolectric.buildActivity(PatientHistoryActivity.class).setup().get();
    }

    /**
     * The stub keeps each appointment's three notes in one object keyed by allocation id.
     */
    private JsonObject stored() {
        return server.data().getAsJsonObject("patient_notes").getAsJsonObject("A1001");
    }

    @Test
    public void editedNotesAreSavedAndComeBackOnReopening() {
        assertEquals("Arunee Thongdee", ((TextView) screen.findViewById(R.id.user_name)).getText().toString());
        assertEquals("1101700203451", ((TextView) screen.findViewById(R.id.card_reader_id)).getText().toString());
        notes.setText("Allergic to penicillin and latex.");
        screen.findViewById(R.id.btn_save_history).performClick();

        // The main notes go as info_type more_info, with the technician's id.
        StubServer.Request save = await(server, "saveFoodandDiseasesmMoreinfo", 0);
        assertEquals("more_info", save.get("info_type"));
        assertEquals("101", save.get("technician_id"));
        // The home screen is started only after the save returns, so the test waits for it to be
        // queued.
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        assertEquals("com.britevan.oni.activities.HomeActivity",
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());

        // A fresh instance fetches again from the stub, which proves the edit was stored, not just
        // kept in the view.
        EditText reopened = open().findViewById(R.id.edit_text);
        waitFor(() -> reopened.getText().toString().equals("Allergic to penicillin and latex."));
    }

    @Test
    public void foodAndJointDiseaseDialogsSaveTheirOwnNotes() {
        screen.findViewById(R.id.food_info).performClick();
        Dialog food = ShadowDialog.getLatestDialog();
        EditText foodText = food.findViewById(R.id.edit_text_dialog);
        assertEquals("Soft diet, no added sugar.", foodText.getText().toString());
        foodText.setText("Soft diet, low salt.");
        food.findViewById(R.id.btnSave).performClick();
        waitFor(() -> !food.isShowing());
        // Each dialog writes only its own field in the stored object.
        assertEquals("Soft diet, low salt.", stored().get("food_info").getAsString());

        screen.findViewById(R.id.joint_diseases).performClick();
        Dialog joints = ShadowDialog.getLatestDialog();
        EditText jointText = joints.findViewById(R.id.edit_text_dialog);
        assertEquals("Osteoarthritis of the left knee.", jointText.getText().toString());
        jointText.setText("Osteoarthritis of both knees.");
        joints.findViewById(R.id.btnSave).performClick();
        waitFor(() -> !joints.isShowing());
        assertEquals("Osteoarthritis of both knees.", stored().get("diseases_info").getAsString());
        // The food note from the first dialog survives the second save. The main note keeps its
        // seeded text, because it was not saved in this test.
        assertEquals("Soft diet, low salt.", stored().get("food_info").getAsString());
        assertEquals("Allergic to penicillin.", stored().get("more_info").getAsString());
    }

    @Test
    public void backAsksCancelStaysOkReturnsToTheAppointments() {
        // Back opens a confirm dialog instead of leaving. Cancel closes it and the screen stays;
        // OK starts the appointment list and finishes the screen.
        screen.onBackPressed();
        Dialog ask = ShadowDialog.getLatestDialog();
        ask.findViewById(R.id.btnCancel).performClick();
        assertFalse(ask.isShowing());
        assertFalse(screen.isFinishing());

        screen.onBackPressed();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnOk).performClick();
        Intent list = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(AppointmentListActivity.class.getName(), list.getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }
}
