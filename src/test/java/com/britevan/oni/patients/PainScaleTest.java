/*
 * Tests the pain-scale history and marking screens against a stub server. Continue on the home
 * screen opens the history, which lists one seeded entry in the device's zone. The test opens a
 * marking screen from it, taps two marks, undoes one and saves, then checks the upload. It hands
 * the result back to the history, which must list the new entry first. A second test blocks the
 * image's cache folder, and the save must then report the failure, send nothing and keep the
 * screen open.
 */
package com.britevan.oni.patients;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.britevan.oni.R;
import com.britevan.oni.TestSupport;
import com.britevan.oni.activities.HomeActivity;
import com.britevan.oni.activities.PainScaleActivity;
import com.britevan.oni.activities.PainScaleHistoryActivity;
import com.britevan.oni.models.Appointment;
import com.britevan.oni.stub.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

import static com.britevan.oni.TestSupport.waitFor;
import static com.britevan.oni.patients.PatientsSupport.await;
import static com.britevan.oni.patients.PatientsSupport.count;
import static com.britevan.oni.patients.PatientsSupport.laidOut;
import static com.britevan.oni.patients.PatientUploadsTest.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J19: from the vitals screen's Continue, pain-scale marks placed, one undone, saved, and the history lists it. */
@RunWith(RobolectricTestRunner.class)
public class PainScaleTest {

    /**
     * Reads a text view inside an on-screen child of the list; position counts visible children.
     */
    private static String text(RecyclerView list, int position, int id) {
        return ((TextView) laidOut(list).getChildAt(position).findViewById(id)).getText().toString();
    }

    @Test
    public void marksArePlacedUndoneSavedAndListedNewestFirst() throws Exception {
        StubServer server = com.britevan.oni.TestSupport.server();
        PatientsSupport.loggedIn();
        PatientsSupport.pick(server, "A1001");
        Robolectric.buildActivity(HomeActivity.class).setup().get().findViewById(R.id.btn_continue).performClick();
        PainScaleHistoryActivity history = TestSupport.next(PainScaleHistoryActivity.class);
        // The appointment reaches the history as a Parcelable extra, and its allocation id must be
        // the one picked.
        assertEquals("A1001", history.getIntent().<Appointment>getParcelableExtra("appointment").getAllocation_id());
        RecyclerView list = history.findViewById(R.id.recycler_markedImage_history);
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        // Stored in UTC, shown in the device's zone as dd-MM-yyyy and HH:mm hrs.
        LocalDateTime seed = LocalDateTime.of(2026, 12, 10, 8, 25).atOffset(ZoneOffset.UTC).atZoneSameInstant(ZoneId.systemDefault()).toLocalDateTime();
        assertEquals(seed.format(DateTimeFormatter.ofPattern("dd-MM-yyyy")), text(list, 0, R.id.txtDate));
        assertEquals(seed.format(DateTimeFormatter.ofPattern("HH:mm")) + " hrs", text(list, 0, R.id.txtTime));

        history.findViewById(R.id.fab_new).performClick();
        // The marking screen is built from the very intent the history started for a result, so it
        // gets the same extras. That intent is reused below to return the result.
        Intent marking = shadowOf(history).getNextStartedActivityForResult().intent;
        PainScaleActivity scale = Robolectric.buildActivity(PainScaleActivity.class, marking).setup().get();
        ViewGroup header = scale.findViewById(R.id.rlHeader);
        // Laying out the whole window gives the header a size, so the taps below land inside it.
        laidOut((ViewGroup) scale.getWindow().getDecorView());
        touch(header, 100, 200);
        touch(header, 150, 260);
        // The header starts with one child, and each tap adds a mark, so two taps give 3 children.
        assertEquals(3, header.getChildCount());
        // The first mark sits 40 px left of its tap: a tap at x = 100 gives x = 60.
        assertEquals(60f, header.getChildAt(1).getX(), 0.1);
        scale.findViewById(R.id.btn_undo).performClick();
        // Undo removes the latest mark, leaving one mark.
        assertEquals(2, header.getChildCount());

        scale.findViewById(R.id.btn_save).performClick();
        StubServer.Request save = await(server, "saveMarkedImages", 0);
        assertEquals("P201", save.get("patient_id"));
        // The save sends a single image file for the patient of the picked appointment.
        assertEquals(1, save.files.size());
        waitFor(scale::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(scale).getResultCode());

        // The result is handed to the history by hand; it then refetches, and its list grows to 2.
        shadowOf(history).receiveResult(marking, Activity.RESULT_OK, null);
        waitFor(() -> list.getAdapter().getItemCount() == 2);
        // Newest first, so row 0 carries today's date.
        assertEquals(LocalDateTime.now().format(DateTimeFormatter.ofPattern("dd-MM-yyyy")), text(list, 0, R.id.txtDate));
    }

    @Test
    public void aMarkedImageThatCannotBeWrittenIsReportedAndNotSent() throws Exception {
        StubServer server = com.britevan.oni.TestSupport.server();
        PatientsSupport.loggedIn();
        PatientsSupport.pick(server, "A1001");
        PainScaleActivity scale = Robolectric.buildActivity(PainScaleActivity.class).setup().get();
        // A file stands where the image's cache folder goes.
        assertTrue(new File(scale.getCacheDir(), "Test").createNewFile());
        laidOut((ViewGroup) scale.getWindow().getDecorView());
        touch(scale.findViewById(R.id.rlHeader), 100, 200);
        scale.findViewById(R.id.btn_save).performClick();
        // Posted work runs before the checks: the toast, the dismissed dialog, no request, and the
        // screen still open.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(scale.getString(R.string.image_not_saved), ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(0, count(server, "saveMarkedImages"));
        assertFalse(scale.isFinishing());
    }
}
