/*
 * Exercises the emergency screen reached from the menu, with the nurse logged in and the socket
 * connected. The first test opens the contacts screen, which first lists two scheduled contacts.
 * It then filters by category through the drop-down, returns to all four, and checks that calling
 * a contact asks for the phone permission before dialling. The second test opens the video-call
 * priority list and checks its entries. Each test tears down the socket so that the next setUp
 * connects again against a freshly reset stub server.
 */
package com.britevan.oni.calls;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.britevan.oni.Connectors.SocketConnection;
import com.britevan.oni.R;
import com.britevan.oni.activities.EmergencyActivity;
import com.britevan.oni.activities.MenuActivity;
import com.britevan.oni.activities.UserGroupContactActivity;
import com.britevan.oni.activities.VideoCallPriorityListActivity;
import com.britevan.oni.stub.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static com.britevan.oni.TestSupport.next;
import static com.britevan.oni.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** J34 the emergency contacts (filter by category, call a number) and the video-call priority list of J35, from the menu's Emergency. */
@RunWith(RobolectricTestRunner.class)
public class ContactsTest {
    private StubServer server;
    private EmergencyActivity emergency;

    @Before
    public void setUp() throws Exception {
        // loggedIn resets the stub server and starts the socket only when none is connected.
        // Without the disconnect in tearDown, the next test would keep this test's socket.
        server = CallsSupport.loggedIn();
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
        // The click only records a started intent; next builds and shows the Emergency screen from
        // it.
        menu.findViewById(R.id.text_emergency).performClick();
        emergency = next(EmergencyActivity.class);
    }

    @After
    public void tearDown() {
        SocketConnection.disconnect();
    }

    /**
     * Reads only the child views laid out now, not the adapter's items, so the result depends on
     * which rows are on screen.
     */
    private static List<String> names(RecyclerView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.textName)).getText().toString());
        }
        return names;
    }

    /** Picks a category in the drop-down as a user does. */
    private static void pick(AutoCompleteTextView category, String label) {
        // The drop-down is shown and laid out before an entry is selected. performCompletion then
        // commits it as a user's choice, which is what makes the screen filter. An unknown label
        // fails the test.
        category.showDropDown();
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < category.getAdapter().getCount(); i++) {
            if (category.getAdapter().getItem(i).toString().equals(label)) {
                category.setListSelection(i);
                shadowOf(Looper.getMainLooper()).idle();
                category.performCompletion();
                return;
            }
        }
        throw new AssertionError("no category " + label);
    }

    @Test
    public void contactsShowScheduledThenByCategoryAndACallDialsTheNumber() {
        emergency.findViewById(R.id.button_emergency_phone).performClick();
        // The server's replies are held while the screen opens, so the contact list arrives once
        // the screen listens.
        UserGroupContactActivity contacts = CallsSupport.nextHolding(server, UserGroupContactActivity.class);
        RecyclerView list = contacts.findViewById(R.id.recycler_view);
        waitFor(() -> list.getAdapter().getItemCount() == 2);
        assertEquals("101", CallsSupport.last(server, "userGroupContacts").get("user_id"));
        assertEquals("[Dr. Somchai Heart, Dr. Ying Stroke]", names(list).toString());

        AutoCompleteTextView category = contacts.findViewById(R.id.selectCategory);
        pick(category, "Cardiology");
        // Filtering is asynchronous, so the wait needs both the new row count and a contact that
        // only this category has.
        waitFor(() -> list.getChildCount() == 2 && names(list).contains("Dr. Prapa Pulse"));
        pick(category, "ALL");
        waitFor(() -> list.getChildCount() == 4);

        // Without the phone permission a tap only asks for it.
        int row = names(list).indexOf("Dr. Ying Stroke");
        list.getChildAt(row).findViewById(R.id.callButton).performClick();
        // Without the permission, the tap starts only the system permission request, seen here as
        // an activity with that action.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS",
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        list.getChildAt(row).findViewById(R.id.callButton).performClick();
        Intent dial = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, dial.getAction());
        assertEquals("tel:021110004", dial.getDataString());
    }

    @Test
    public void videoOpensThePriorityListOfTheContacts() {
        emergency.findViewById(R.id.button_emergency_phone).performClick();
        UserGroupContactActivity contacts = CallsSupport.nextHolding(server, UserGroupContactActivity.class);
        // The contacts screen must finish loading before the Emergency screen, still alive, is
        // used again for its video button.
        waitFor(() -> ((RecyclerView) contacts.findViewById(R.id.recycler_view)).getAdapter().getItemCount() == 2);

        emergency.findViewById(R.id.button_emergency_video).performClick();
        VideoCallPriorityListActivity priority = next(VideoCallPriorityListActivity.class);
        RecyclerView list = priority.findViewById(R.id.recyclerView);
        // The wait covers both the five items and a bound view holder for row 0, so the first row
        // can be read.
        waitFor(() -> list.getAdapter().getItemCount() == 5 && list.findViewHolderForAdapterPosition(0) != null);
        assertEquals("Dr. Somchai Heart", ((TextView) list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.textDocName)).getText().toString());
    }
}
