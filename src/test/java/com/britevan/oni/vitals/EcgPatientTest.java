/*
 * Follows the ECG entry on HomeActivity: the ECG button opens a belt-size list, the third size is
 * clicked, and the patient-list intent that is started for a result is kept in pick. tap() builds
 * PatientListActivity from that intent, searches and taps the named row. Each test then checks the
 * server request or the server's dialog, and hands the list's result back to home with
 * receiveResult, because the two activities are built separately.
 */
package com.britevan.oni.vitals;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.britevan.oni.R;
import com.britevan.oni.TestSupport;
import com.britevan.oni.activities.HomeActivity;
import com.britevan.oni.activities.PatientListActivity;
import com.britevan.oni.stub.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import static com.britevan.oni.TestSupport.waitFor;
import static com.britevan.oni.vitals.VitalsScreens.row;
import static com.britevan.oni.vitals.VitalsScreens.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J26: the vitals screen's ECG entry: a belt size picked, a patient tapped, and the patient shown with that belt. */
@RunWith(RobolectricTestRunner.class)
public class EcgPatientTest {
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.server();
        VitalsScreens.loggedIn();
    }

    /**
     * Set by tap() and read by the tests, which need the same home screen and intent to return the
     * result.
     */
    private HomeActivity home;
    private Intent pick;

    private PatientListActivity tap(String search, String shownName) {
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.btn_ecg).performClick();
        ListView sizes = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Clicks position 2, the third size; the first test expects it to show as belt L.
        sizes.performItemClick(sizes.getChildAt(2), 2, 2);
        pick = shadowOf(home).getNextStartedActivityForResult().intent;
        PatientListActivity list = Robolectric.buildActivity(PatientListActivity.class, pick).setup().get();
        ((EditText) list.findViewById(R.id.edtSearch)).setText(search);
        // The search filters the list asynchronously, so the test waits until the name is shown
        // before tapping its row.
        waitFor(() -> shown(list).contains(shownName));
        row(list.findViewById(R.id.recycler_patient), shownName).performClick();
        return list;
    }

    @Test
    public void tappedPatientIsShownWithTheChosenBelt() {
        PatientListActivity list = tap("arunee", "Arunee Thongdee");
        waitFor(list::isFinishing);

        // The last request received must be the ECG fetch for the tapped patient and the logged-in
        // session.
        StubServer.Request fetch = server.received.get(server.received.size() - 1);
        assertEquals("fetchEcgLists", fetch.path);
        assertEquals("P201", fetch.get("patient_id"));
        assertEquals("S-0101-0001", fetch.get("session_id"));
        assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
        shadowOf(home).receiveResult(pick, Activity.RESULT_OK, shadowOf(list).getResultIntent());
        assertTrue(shown(home).contains("ECG: Arunee Thongdee, belt L"));
    }

    @Test
    public void patientWithoutBeltShowsTheServersMessage() {
        // Searches by record number rather than by name; this patient has no belt, so the server's
        // message is shown and the list stays open until OK is tapped.
        PatientListActivity list = tap("MRN0202", "Boonmee Rakdee");
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);

        assertTrue(shown(list).contains("Boonmee"));
        assertEquals("No ECG belt is assigned to this patient", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertFalse(list.isFinishing());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(list::isFinishing);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(list).getResultCode());
        // A cancelled result leaves the ECG patient line on home hidden.
        shadowOf(home).receiveResult(pick, Activity.RESULT_CANCELED, null);
        assertEquals(View.GONE, home.findViewById(R.id.text_ecg_patient).getVisibility());
    }
}
