/*
 * Tests the appointment-list screen against a stub server. setUp logs in, opens the screen and
 * waits for its first fetch to settle. The test then uses pick to tap days on the calendar as a
 * finger would. For each day it checks the date the screen sent to the server, and the names,
 * dates and times in the rows, or the empty text. Clicking a row must start the card reader and
 * leave the chosen appointment in app-wide and session state.
 */
package com.britevan.oni.patients;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.britevan.oni.R;
import com.britevan.oni.Sessions.Session;
import com.britevan.oni.activities.AppointmentListActivity;
import com.britevan.oni.activities.ThaiCardReaderActivity;
import com.britevan.oni.app.TiaPerpheralApp;
import com.britevan.oni.stub.StubServer;
import com.github.sundeepk.compactcalendarview.CompactCalendarView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import static com.britevan.oni.TestSupport.waitFor;
import static com.britevan.oni.patients.PatientsSupport.last;
import static com.britevan.oni.patients.PatientsSupport.laidOut;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** J16: the appointment list for today and for days picked on the calendar; a row opens the card reader. */
@RunWith(RobolectricTestRunner.class)
public class AppointmentListTest {
    /**
     * A fresh stub server comes from TestSupport.server() in each setUp; row requests are read
     * back from it with last().
     */
    private StubServer server;
    private AppointmentListActivity screen;
    private RecyclerView list;

    @Before
    public void setUp() throws Exception {
        server = com.britevan.oni.TestSupport.server();
        PatientsSupport.loggedIn();
        screen = Robolectric.buildActivity(AppointmentListActivity.class).setup().get();
        list = screen.findViewById(R.id.recycler_appointment_list);
        // The first fetch completes asynchronously and may return no rows for today, so setUp
        // waits for either a filled list or the visible empty text before any test runs.
        waitFor(() -> list.getAdapter().getItemCount() > 0 || screen.findViewById(R.id.txtNoData).getVisibility() == View.VISIBLE);
    }

    /** Scrolls the calendar to December 2026 and taps the day's cell, as a finger would. */
    private void pick(int day) {
        CompactCalendarView calendar = screen.findViewById(R.id.compactcalendar_view);
        Calendar first = Calendar.getInstance();
        first.set(2026, Calendar.DECEMBER, 1);
        calendar.setCurrentDate(first.getTime());
        // Draws once onto an offscreen bitmap so the calendar has rendered the month just set
        // before the tap coordinates are taken from it.
        calendar.draw(new Canvas(Bitmap.createBitmap(calendar.getWidth(), calendar.getHeight(), Bitmap.Config.ARGB_8888)));
        // DAY_OF_WEEK runs 1 for Sunday to 7 for Saturday, and (d + 5) % 7 turns that into a
        // Monday-first column. Example: 1 December 2026 is a Tuesday (3), giving offset 1, so day
        // 17 lands in cell 17.
        int cell = (first.get(Calendar.DAY_OF_WEEK) + 5) % 7 + day - 1;
        int width = calendar.getWidth() / 7;
        int height = calendar.getHeightPerDay();
        float x = (cell % 7) * width + width / 2f;
        // The extra row skips the weekday header. For cell 17 that is row 2, column 3: x = 3 *
        // width + width / 2 and y = 3 * height + height / 2.
        float y = (cell / 7 + 1) * height + height / 2f;
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same point, 50 ms apart, read as a tap and not a drag.
        calendar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        calendar.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /**
     * Position indexes the list's current child views, not adapter positions, so it only works
     * while every row being read is on screen.
     */
    private String row(int position, int id) {
        return ((TextView) laidOut(list).getChildAt(position).findViewById(id)).getText().toString();
    }

    /** The server keeps times in UTC; the row shows them in the device's zone. */
    private static String local(String utc, String pattern) {
        // Parses the server's zero-padded UTC stamp and converts it to the device zone. The
        // English locale keeps the AM/PM marker stable. Example: 2026-12-17 09:30:00 in a UTC+7
        // zone gives 17/12/2026 and 04:30 PM.
        return LocalDateTime.parse(utc, DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")).atOffset(ZoneOffset.UTC)
                .atZoneSameInstant(ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern(pattern, Locale.ENGLISH));
    }

    @Test
    public void daysPickedOnTheCalendarListTheirAppointmentsAndARowOpensTheCardReader() {
        // The opening fetch asks for today, zero-padded as yyyy-MM-dd, on behalf of the logged-in
        // technician 101.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date()), last(server, "followup_patientlist").get("date"));
        assertEquals("101", last(server, "followup_patientlist").get("technician_id"));

        pick(17);
        // Waiting on both the request date and the row count keeps rows from an earlier fetch from
        // being asserted as the 17th's.
        waitFor(() -> "2026-12-17".equals(last(server, "followup_patientlist").get("date")) && list.getAdapter().getItemCount() == 2);
        assertEquals("Arunee Thongdee", row(0, R.id.patient_name));
        assertEquals(local("2026-12-17 09:30:00", "dd/MM/yyyy"), row(0, R.id.follow_up_date));
        assertEquals(local("2026-12-17 09:30:00", "hh:mm a"), row(0, R.id.text_appointmentTime));
        assertEquals("Boonmee Rakdee", row(1, R.id.patient_name));

        pick(18);
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        assertEquals("Chanida Wongsa", row(0, R.id.patient_name));

        // A day with none: the calendar sends the day unpadded, and the empty text shows.
        pick(5);
        waitFor(() -> screen.findViewById(R.id.txtNoData).getVisibility() == View.VISIBLE);
        assertEquals("2026-12-5", last(server, "followup_patientlist").get("date"));
        // With no rows the list itself is hidden, not just left empty.
        assertEquals(View.GONE, list.getVisibility());

        pick(17);
        // After the empty day the list must become visible again before its children can be read.
        waitFor(() -> list.getVisibility() == View.VISIBLE && list.getAdapter().getItemCount() == 2);
        laidOut(list).getChildAt(1).performClick();
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ThaiCardReaderActivity.class.getName(), opened.getComponent().getClassName());
        // Masking with CLEAR_TOP checks only that this flag is set, whatever other flags the
        // intent carries.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, opened.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The click leaves the chosen appointment in the app object and its patient and allocation
        // ids in Session.
        assertEquals("3100600123457", TiaPerpheralApp.getAppointment().getPatient_card_no());
        assertEquals("P202", Session.getPatientId());
        assertEquals("A1002", Session.getAllocationId());
    }
}
