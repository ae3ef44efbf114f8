package com.britevan.oni.vitals;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import com.britevan.oni.R;
import com.britevan.oni.TestSupport;
import com.britevan.oni.activities.PatientListActivity;
import com.britevan.oni.models.Patient;
import com.britevan.oni.stub.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static com.britevan.oni.TestSupport.waitFor;
import static com.britevan.oni.vitals.VitalsScreens.row;
import static com.britevan.oni.vitals.VitalsScreens.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J26: in ECG mode a tapped patient's ECG list is fetched and the patient goes back to the caller. */
@RunWith(RobolectricTestRunner.class)
public class EcgPatientTest {
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.server();
        VitalsScreens.loggedIn();
    }

    private PatientListActivity tap(String search, String shownName) {
        Intent intent = new Intent().putExtra("isECGReading", true).putExtra("beltSize", "M");
        PatientListActivity list = Robolectric.buildActivity(PatientListActivity.class, intent).setup().get();
        ((EditText) list.findViewById(R.id.edtSearch)).setText(search);
        waitFor(() -> shown(list).contains(shownName));
        row(list.findViewById(R.id.recycler_patient), shownName).performClick();
        return list;
    }

    @Test
    public void tappedPatientGoesBack() {
        PatientListActivity list = tap("arunee", "Arunee Thongdee");
        waitFor(list::isFinishing);

        StubServer.Request fetch = server.received.get(server.received.size() - 1);
        assertEquals("fetchEcgLists", fetch.path);
        assertEquals("S-0101-0001", fetch.get("session_id"));
        assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
        Patient patient = shadowOf(list).getResultIntent().getParcelableExtra("patient");
        assertEquals("P201", patient.getId());
    }

    @Test
    public void patientWithoutBeltShowsTheServersMessage() {
        PatientListActivity list = tap("MRN0202", "Boonmee Rakdee");
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);

        assertTrue(shown(list).contains("Boonmee"));
        assertEquals("No ECG belt is assigned to this patient", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertFalse(list.isFinishing());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(list::isFinishing);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(list).getResultCode());
    }
}
