/*
 * Robolectric tests of the emergency call path against a stub server, plus the location service
 * whose position the emergency sends. Each test starts logged in with the emergency screen
 * resumed. The helpers run in a fixed order: patientList opens the patient list for a result,
 * popup hands that result back to get the message dialog, and sendNow sends it, skips the
 * countdown, confirms and waits for the call. Requests the app sends are read back from the server
 * with await, count and last. The socket is closed after each test.
 */
package com.britevan.oni.calls;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.britevan.oni.Connectors.SocketConnection;
import com.britevan.oni.R;
import com.britevan.oni.Services.LocationServices;
import com.britevan.oni.Sessions.Session;
import com.britevan.oni.activities.CallConfirmationActivity;
import com.britevan.oni.activities.EmergencyActivity;
import com.britevan.oni.activities.MeetingActivity;
import com.britevan.oni.activities.PatientSelectionActivity;
import com.britevan.oni.devices.GeocoderService;
import com.britevan.oni.stub.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static com.britevan.oni.TestSupport.next;
import static com.britevan.oni.TestSupport.waitFor;
import static com.britevan.oni.calls.CallsSupport.await;
import static com.britevan.oni.calls.CallsSupport.count;
import static com.britevan.oni.calls.CallsSupport.tap;
import static com.britevan.oni.calls.CallsSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J31 an emergency with the patient's choice, the countdown and Send now, and J36 the location sent with it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GeocoderService.class)
public class EmergencyTest {
    /**
     * Stub server the app talks to; every assertion on sent requests reads it.
     */
    private StubServer server;
    /**
     * The controller is kept so a test can pause, stop and destroy the emergency screen
     * mid-countdown.
     */
    private ActivityController<EmergencyActivity> emergencyScreen;
    private EmergencyActivity emergency;

    @Before
    public void setUp() throws Exception {
        // The returned server is the same one whose monitor patientList holds while the list is
        // set up.
        server = CallsSupport.loggedIn();
        // Clears places registered by an earlier test, since place and reset are static calls on
        // the geocoder shadow.
        GeocoderService.reset();
        // setup() runs create, start and resume, so the screen's buttons are live for tap.
        emergencyScreen = Robolectric.buildActivity(EmergencyActivity.class).setup();
        emergency = emergencyScreen.get();
    }

    @After
    public void tearDown() {
        SocketConnection.disconnect();
    }

    /** Taps the emergency button; the patient list opens for its result. */
    private PatientSelectionActivity patientList() {
        tap(emergency.findViewById(R.id.image_emergency));
        // Reuses the intent the emergency button actually started, so the list gets the same
        // extras it would in the app.
        Intent request = shadowOf(emergency).getNextStartedActivityForResult().intent;
        ActivityController<PatientSelectionActivity> controller = Robolectric.buildActivity(PatientSelectionActivity.class, request);
        // Marks the emergency screen as the caller, as a real start for result would, so the list
        // can return its result.
        shadowOf(controller.get()).setCallingActivity(new ComponentName(emergency, EmergencyActivity.class));
        synchronized (server) {
            // The list's reply waits until the screen listens (see CallsSupport.nextHolding).
            return controller.setup().get();
        }
    }

    /** The patient list's result goes back to the emergency screen, which shows the message popup. */
    private Dialog popup(PatientSelectionActivity patients) {
        // The list must already be finishing with its result; reading the result earlier would
        // hand back nothing.
        assertTrue(patients.isFinishing());
        // Delivers the list's result code and data to the emergency screen's onActivityResult,
        // matched through the list's component in the request intent.
        shadowOf(emergency).receiveResult(new Intent(emergency, PatientSelectionActivity.class),
                shadowOf(patients).getResultCode(), shadowOf(patients).getResultIntent());
        // The newest dialog is the message popup opened while handling that result.
        return ShadowDialog.getLatestDialog();
    }

    /** Sends the popup, skips the countdown with Send now, confirms and waits for the connected call. */
    private MeetingActivity sendNow(Dialog message) {
        // Send starts the countdown; the skip button then moves straight on to the confirmation
        // screen.
        tap(message.findViewById(R.id.buttonSend));
        emergency.findViewById(R.id.button_emergency_skip).performClick();
        next(CallConfirmationActivity.class).findViewById(R.id.btnConfirm).performClick();
        MeetingActivity meeting = next(MeetingActivity.class);
        // Returns only once the meeting reports connected, so later request checks see the offer
        // already sent.
        CallsSupport.awaitConnected(meeting);
        return meeting;
    }

    @Test
    public void patientChosenMessageCountdownThenSendNowCallsTheResponder() {
        // Skip the patient: the popup asks for the message; its countdown can be cancelled.
        PatientSelectionActivity patients = patientList();
        tap(patients.findViewById(R.id.skipButton));
        Dialog message = popup(patients);
        // With the patient skipped, the patient field in the popup is hidden.
        assertEquals(View.GONE, message.findViewById(R.id.edit_patient).getVisibility());
        ((EditText) message.findViewById(R.id.edit_message)).setText("Fall in ward 3");
        tap(message.findViewById(R.id.buttonSend));
        assertEquals(View.VISIBLE, emergency.findViewById(R.id.emergency_countdown_layout).getVisibility());
        // Waiting for "4" proves the countdown is running before it is cancelled.
        waitFor(() -> "4".equals(text(emergency, R.id.txtVw_emergency_countdown)));
        emergency.findViewById(R.id.button_emergency_cancel).performClick();
        // Cancelling brings the emergency button back and hides the countdown.
        assertEquals(View.VISIBLE, emergency.findViewById(R.id.image_emergency).getVisibility());
        assertEquals(View.GONE, emergency.findViewById(R.id.emergency_countdown_layout).getVisibility());

        // The list comes from the socket; a blank search is refused, the next page and a search are fetched.
        patients = patientList();
        RecyclerView list = patients.findViewById(R.id.recycler_view);
        // The first page fetched over the socket holds 10 patients.
        waitFor(() -> list.getAdapter().getItemCount() == 10);
        // The fetch count taken here shows that the blank search below adds no request.
        int fetches = count(server, "patientsList");
        patients.onSearchButtonTapped(null);
        assertEquals(patients.getString(R.string.please_type_keyword_to_search), ShadowToast.getTextOfLatestToast());
        assertEquals(fetches, count(server, "patientsList"));
        // Scrolling to the end loads the next page from offset 10, so 10 + 2 = 12 rows.
        list.scrollBy(0, 10000);
        waitFor(() -> list.getAdapter().getItemCount() == 12);
        assertEquals("10", CallsSupport.last(server, "patientsList").get("offset"));
        // A search starts from the first page, and its next page follows the search.
        ((EditText) patients.findViewById(R.id.searchBar)).setText("FIN70");
        // A new search term resets the list to its first page of 10.
        waitFor(() -> list.getAdapter().getItemCount() == 10);
        // Scrolling up then down again triggers the next page for the search, whose request keeps
        // both offset 10 and the search term.
        list.scrollBy(0, -10000);
        list.scrollBy(0, 10000);
        waitFor(() -> list.getAdapter().getItemCount() == 12);
        assertEquals("10", CallsSupport.last(server, "patientsList").get("offset"));
        assertEquals("FIN70", CallsSupport.last(server, "patientsList").get("search"));
        ((EditText) patients.findViewById(R.id.searchBar)).setText("pongpan");
        // Waiting for one laid-out child as well as one item ensures there is a row view to tap.
        waitFor(() -> list.getAdapter().getItemCount() == 1 && list.getChildCount() == 1);
        tap(list.getChildAt(0));
        message = popup(patients);
        // The chosen patient's record number fills the popup's patient field.
        assertEquals("MRN9005", ((TextView) message.findViewById(R.id.edit_patient)).getText().toString());
        ((EditText) message.findViewById(R.id.edit_message)).setText("Chest pain, bed 4");
        ((EditText) message.findViewById(R.id.edit_location)).setText("Ward 3 bed 4");
        MeetingActivity meeting = sendNow(message);

        StubServer.Request request = await(server, "rapidEmergencyRequest");
        assertEquals("Chest pain, bed 4", request.get("message"));
        // The request carries the patient's id, not the record number shown in the popup.
        assertEquals("505", request.get("patient_id"));
        assertEquals("Ward 3 bed 4", request.get("location"));
        // The offer goes to responder 401.
        assertEquals("401", CallsSupport.last(server, "sendOffer").get("receiver_id"));

        // An emergency ends with rapidEmergencyHangUp.
        String emergencyId = Session.getEmergencyId();
        tap(meeting.findViewById(R.id.button_call_disconnect));
        StubServer.Request hangUp = await(server, "rapidEmergencyHangUp");
        assertEquals(emergencyId, hangUp.get("broadcast_id"));
        assertEquals("401", hangUp.get("receiver_id"));
        // The emergency hang-up takes the place of the ordinary mobile hang-up, which is never
        // sent.
        assertEquals(0, count(server, "callFromMobileHangup"));
    }

    @Test
    public void locationServiceKeepsPositionAndAddressWhichTheEmergencySends() {
        // Registers addresses for two coordinates with the geocoder shadow.
        GeocoderService.place(13.7563, 100.5018, "Ward 3", "Siriraj Hospital, Bangkok");
        GeocoderService.place(13.7650, 100.5380, "ER", "Ramathibodi Hospital, Bangkok");
        Application app = RuntimeEnvironment.getApplication();
        // Application start already started LocationServices; the test takes that intent to run
        // the service itself.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(LocationServices.class.getName(), started.getComponent().getClassName());
        LocationManager locationManager = app.getSystemService(LocationManager.class);
        // With the GPS provider enabled, the service's location requests receive simulated fixes.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Creates the service and delivers one start command with flags 0 and start id 1.
        Robolectric.buildService(LocationServices.class, started).create().startCommand(0, 1);

        shadowOf(locationManager).simulateLocation(fix(13.7563, 100.5018));
        // The first fix is geocoded into "name, address" and stored in the session with its
        // coordinates as strings.
        waitFor(() -> "Ward 3, Siriraj Hospital, Bangkok".equals(Session.getLocation()));
        assertEquals("13.7563", Session.getLat());
        // Advancing the paused main looper by 5 seconds also moves the clocks fix() reads, so the
        // second fix is stamped later than the first.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // This fix differs from the registered point by 0.0001 in each coordinate, yet the test
        // expects that point's address.
        shadowOf(locationManager).simulateLocation(fix(13.7651, 100.5379));
        waitFor(() -> "ER, Ramathibodi Hospital, Bangkok".equals(Session.getLocation()));
        // The stored longitude is the fix's own value, not the registered point's.
        assertEquals("100.5379", Session.getLng());

        PatientSelectionActivity patients = patientList();
        tap(patients.findViewById(R.id.skipButton));
        Dialog message = popup(patients);
        // The popup's location field is prefilled from the session's latest address.
        assertEquals("ER, Ramathibodi Hospital, Bangkok", ((EditText) message.findViewById(R.id.edit_location)).getText().toString());
        sendNow(message);
        StubServer.Request request = await(server, "rapidEmergencyRequest");
        // The raw coordinates of the last fix go out with the request, beside the geocoded
        // address.
        assertEquals("13.7651", request.get("lat"));
        assertEquals("100.5379", request.get("lng"));
        assertEquals("ER, Ramathibodi Hospital, Bangkok", request.get("location"));
        // With the patient skipped, patient_id is sent empty.
        assertEquals("", request.get("patient_id"));
    }

    @Test
    public void confirmationWithoutTheCallKindCallsAnEmergencyAndAClosedScreenStopsItsCountdown() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Opened without saying which call, the confirmation shows an emergency; the microphone is not allowed yet.
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        // Only isInitiater and an empty patientId are passed; no extra names the kind of call.
        ActivityController<CallConfirmationActivity> confirmation = Robolectric.buildActivity(CallConfirmationActivity.class,
                new Intent(app, CallConfirmationActivity.class).putExtra("isInitiater", true).putExtra("patientId", "")).setup();
        assertEquals(View.VISIBLE, confirmation.get().findViewById(R.id.layoutEmergencyCall).getVisibility());
        tap(confirmation.get().findViewById(R.id.btnConfirm));
        // The permission request is the activity Confirm starts, so no call has begun yet.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(app).getNextStartedActivity().getAction());
        // The screen turns while the permission is asked; after the answer, Confirm calls the responder.
        confirmation.recreate();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // The result is handed over directly with request code 9, granting both camera and
        // microphone.
        confirmation.get().onRequestPermissionsResult(9, new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO},
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        tap(confirmation.get().findViewById(R.id.btnConfirm));
        MeetingActivity meeting = next(MeetingActivity.class);
        CallsSupport.awaitConnected(meeting);
        // The emergency request carries the logged-in user id 101.
        assertEquals("101", await(server, "rapidEmergencyRequest").get("user_id"));
        assertEquals("401", CallsSupport.last(server, "sendOffer").get("receiver_id"));
        // No ordinary call to a user is made on this path.
        assertEquals(0, count(server, "makeCallToUser"));
        tap(meeting.findViewById(R.id.button_call_disconnect));
        await(server, "rapidEmergencyHangUp");

        // The emergency screen is closed during its countdown: no call follows.
        PatientSelectionActivity patients = patientList();
        tap(patients.findViewById(R.id.skipButton));
        tap(popup(patients).findViewById(R.id.buttonSend));
        assertEquals(View.VISIBLE, emergency.findViewById(R.id.emergency_countdown_layout).getVisibility());
        // Clearing started activities means the final check sees only what starts after the screen
        // closes.
        shadowOf(app).clearNextStartedActivities();
        // The emergency screen is destroyed while its countdown is showing.
        emergencyScreen.pause().stop().destroy();
        // Six real seconds pass, and the main looper then runs anything posted meanwhile; a
        // countdown still alive would start the next screen here.
        Thread.sleep(6000);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /**
     * Builds a GPS fix for the given coordinates, stamped with the current wall-clock time and
     * elapsed realtime.
     */
    private static Location fix(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }
}
