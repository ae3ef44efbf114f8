/*
 * Tests the coordinator list and the calls made from it. The list screen is built with an
 * appointment extra, and its lifecycle is driven through a kept controller. The first test covers
 * paging, including a page that fails and is fetched again, and a call followed until connected
 * with its signalling and timer checked. The other tests cover Finish and its leave request, and
 * the in-call video, microphone and speaker controls. They also cover hang-up from either side,
 * the camera restarting after the background, timers stopping when a screen is destroyed, and the
 * screen closing when the microphone is denied. Each test disconnects the socket so the next setUp
 * reconnects against a reset stub server.
 */
package com.britevan.oni.calls;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.britevan.oni.Connectors.SocketConnection;
import com.britevan.oni.R;
import com.britevan.oni.Sessions.Session;
import com.britevan.oni.app.TiaPerpheralApp;
import com.britevan.oni.activities.AppointmentListActivity;
import com.britevan.oni.activities.DoctorsListActivity;
import com.britevan.oni.activities.MeetingActivity;
import com.britevan.oni.models.Appointment;
import com.britevan.oni.retrofit.DataManager;
import com.britevan.oni.stub.CallsApi;
import com.britevan.oni.stub.StubServer;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.webrtc.IceCandidate;
import org.webrtc.MediaStreamTrack;

import java.time.Duration;

import static com.britevan.oni.TestSupport.next;
import static com.britevan.oni.TestSupport.waitFor;
import static com.britevan.oni.calls.CallsSupport.await;
import static com.britevan.oni.calls.CallsSupport.clientField;
import static com.britevan.oni.calls.CallsSupport.count;
import static com.britevan.oni.calls.CallsSupport.tap;
import static com.britevan.oni.calls.CallsSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J29 a coordinator call, J30 finishing the assessment, J33 the in-call controls and the ends of a call. */
@RunWith(RobolectricTestRunner.class)
public class CoordinatorCallTest {
    private StubServer server;
    /**
     * The controller is kept so a test can pause, stop and destroy the list screen itself.
     */
    private ActivityController<DoctorsListActivity> coordinatorsScreen;
    private DoctorsListActivity coordinators;

    @Before
    public void setUp() throws Exception {
        server = CallsSupport.loggedIn();
        Session.setPatientId("505");
        // The appointment has the shape the server sends. Its patient id matches the session's
        // patient id set just above.
        Appointment appointment = new Gson().fromJson(
                "{\"allocation_id\":\"A-77\",\"patient_id\":\"505\",\"patient_name\":\"Kanya Pongpan\",\"patient_card_no\":\"1103700055555\"}", Appointment.class);
        coordinatorsScreen = Robolectric.buildActivity(DoctorsListActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), DoctorsListActivity.class).putExtra("appointment", appointment)).setup();
        coordinators = coordinatorsScreen.get();
    }

    @After
    public void tearDown() {
        SocketConnection.disconnect();
    }

    private RecyclerView list() {
        return coordinators.findViewById(R.id.recyclerView);
    }

    /** Taps the coordinator in the row: the call screen opens. */
    private void tapCoordinator(int row) {
        // The test waits for the adapter to hold the row, scrolls so a view holder gets bound, and
        // only then clicks that row's item view.
        waitFor(() -> list().getAdapter().getItemCount() > row);
        list().scrollToPosition(row);
        waitFor(() -> list().findViewHolderForAdapterPosition(row) != null);
        list().findViewHolderForAdapterPosition(row).itemView.performClick();
    }

    /** Taps the coordinator in the row and follows the call until it is connected. */
    private MeetingActivity call(int row) {
        tapCoordinator(row);
        // next builds the call screen from the intent the tap started; awaitConnected waits for
        // the toolbar to show the connected text.
        MeetingActivity meeting = next(MeetingActivity.class);
        CallsSupport.awaitConnected(meeting);
        return meeting;
    }

    private static boolean cameraStopped(Object client) {
        try {
            // Reflection reads the client's private flag. Checked exceptions become AssertionError
            // so the method can be used inside a waitFor condition.
            return (boolean) clientField(client, "videoCapturerStopped");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void coordinatorListPagesAndATapCallsTheCoordinatorUntilConnectedWithTimer() {
        assertEquals("Kanya Pongpan", text(coordinators, R.id.text_name));
        // The first page holds ten coordinators.
        waitFor(() -> list().getAdapter().getItemCount() == 10);
        // The server cannot be reached for one page: the error shows, and the next scroll fetches it.
        int toasts = ShadowToast.shownToastCount();
        // Port 1 on the stub host refuses the connection, so fetching the next page fails and a
        // toast is shown.
        DataManager.getDataManager().setUrl("http://" + StubServer.HOST + ":1/");
        list().scrollBy(0, 10000);
        waitFor(() -> ShadowToast.shownToastCount() > toasts);
        DataManager.getDataManager().setUrl(StubServer.BASE_URL);
        // Scrolling up and then down again triggers the load-more check once more, now against the
        // working URL. The list then holds 12 items, the first 10 plus 2 more, fetched with start
        // 10, the offset of the second page.
        list().scrollBy(0, -100);
        list().scrollBy(0, 10000);
        waitFor(() -> list().getAdapter().getItemCount() == 12);
        assertEquals("10", CallsSupport.last(server, "fetchCoordinatorsList").get("start"));

        // Row 1 is the coordinator that the stub server gives id 202.
        MeetingActivity meeting = call(1);
        StubServer.Request makeCall = CallsSupport.last(server, "makeCallToUser");
        assertEquals("101", makeCall.get("sender_id"));
        assertEquals("202", makeCall.get("receiver_id"));
        assertEquals("505", makeCall.get("patient_id"));
        // The broadcast id from readyForCall has to match the one in the offer, which must carry a
        // video section.
        String broadcastId = await(server, "readyForCall").get("broadcast_id");
        assertEquals(broadcastId, await(server, "sendOffer").get("broadcast_id"));
        assertTrue(await(server, "sendOffer").get("sdp").contains("m=video"));
        // Among at least four candidates, one must be a relay candidate through the TURN server
        // that loggedIn set.
        waitFor(() -> CallsSupport.count(server, "sendCandidate") >= 4);
        assertTrue(server.received.stream().anyMatch(request -> request.path.equals("sendCandidate")
                && request.get("candidate").contains("turn.oni.test") && request.get("candidate").contains("typ relay")));

        waitFor(() -> meeting.getString(R.string.call_connected).equals(text(meeting, R.id.textStatus)));
        assertEquals("0:00", text(meeting, R.id.textTimer));
        // idleFor advances the looper clock by 3.5 s. The timer shows whole seconds as m:ss, so it
        // moves from "0:00" to "0:03".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
        assertEquals("0:03", text(meeting, R.id.textTimer));
    }

    @Test
    public void finishSendsTheLeaveRequestAndOpensTheAppointments() {
        // Finish sends the appointment's allocation, the session's user id and name, and the
        // patient, then opens the appointment list.
        coordinators.findViewById(R.id.btn_finish).performClick();
        StubServer.Request leave = await(server, "technicianLeaveRequest");
        assertEquals("A-77", leave.get("allocation_id"));
        assertEquals("101", leave.get("user_id"));
        assertEquals("Somchai Jaidee", leave.get("user_name"));
        assertEquals("505", leave.get("patient"));
        assertEquals(AppointmentListActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());

        // The closed screen's clock stops.
        coordinatorsScreen.pause().stop().destroy();
        TextView seconds = coordinators.findViewById(R.id.txtSec);
        seconds.setText("-");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("-", seconds.getText().toString());

        // Reached with no appointment chosen, Finish has no allocation to leave and opens the appointments.
        TiaPerpheralApp.getInstance().setAppointment(null);
        DoctorsListActivity noAppointment = Robolectric.buildActivity(DoctorsListActivity.class).setup().get();
        noAppointment.findViewById(R.id.btn_finish).performClick();
        assertEquals(AppointmentListActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        assertEquals(1, count(server, "technicianLeaveRequest"));
    }

    @Test
    public void controlsSwitchVideoMicAndSpeakerAndBothSidesCanHangUp() throws Exception {
        MeetingActivity meeting = call(0);
        // The client is a static field of MeetingActivity, so it stays reachable for the
        // reflective checks below.
        Object client = MeetingActivity.peerConnectionClient;
        ImageButton video = meeting.findViewById(R.id.button_enable_video);
        // Turning video off also hides the small self-view.
        video.performClick();
        assertEquals(R.drawable.ic_video_off, shadowOf(video.getDrawable()).getCreatedFromResId());
        assertEquals(View.GONE, meeting.findViewById(R.id.pip_video_view).getVisibility());
        ImageButton mic = meeting.findViewById(R.id.button_enable_audio);
        mic.performClick();
        assertEquals(R.drawable.ic_mic_off, shadowOf(mic.getDrawable()).getCreatedFromResId());
        // The tracks are switched off away from the main thread, so their state is polled rather
        // than checked once.
        waitFor(() -> {
            try {
                return !((MediaStreamTrack) clientField(client, "localVideoTrack")).enabled()
                        && !((MediaStreamTrack) clientField(client, "localAudioTrack")).enabled();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        AudioManager audio = (AudioManager) meeting.getSystemService(Context.AUDIO_SERVICE);
        // The speaker is on when the call starts, so one tap turns it off.
        assertTrue(audio.isSpeakerphoneOn());
        ImageButton speaker = meeting.findViewById(R.id.button_enable_speaker);
        speaker.performClick();
        assertEquals(R.drawable.ic_volume_off, shadowOf(speaker.getDrawable()).getCreatedFromResId());
        assertFalse(audio.isSpeakerphoneOn());

        // The coordinator hangs up: the call ends with a message.
        String broadcastId = CallsSupport.last(server, "readyForCall").get("broadcast_id");
        // The stub server ends the call from the coordinator's side. The screen finishes with its
        // toast, the server marks the call ended, and the audio mode returns to normal.
        CallsApi.hangUp(server);
        waitFor(meeting::isFinishing);
        assertEquals(meeting.getString(R.string.call_ended_by_participant), ShadowToast.getTextOfLatestToast());
        assertEquals("ended", CallsApi.call(server, broadcastId).get("state").getAsString());
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());

        // Signals that come after the end are dropped: the screen's signalling thread still sends.
        String sdp = await(server, "sendOffer").get("sdp");
        CallsApi.notice(server, "onReady", "202");
        CallsApi.notice(server, "onAnswer", sdp);
        CallsApi.notice(server, "onOffer", sdp);
        CallsApi.notice(server, "onCandidate", "{\"id\":\"0\",\"label\":\"0\",\"candidate\":\"candidate:1 1 udp 1 10.0.0.2 9 typ host\"}");
        CallsApi.notice(server, "onMessageFromServer", "Call closed");
        waitFor(() -> "Call closed".equals(ShadowToast.getTextOfLatestToast()));
        int candidates = count(server, "sendCandidate");
        // A candidate produced after the end is still sent, so exactly one more sendCandidate
        // request arrives.
        meeting.onIceCandidate(new IceCandidate("0", 0, "candidate:2 1 udp 1 10.0.0.1 9 typ host"));
        waitFor(() -> count(server, "sendCandidate") == candidates + 1);

        // The nurse hangs up: a call to a coordinator ends with callFromMobileHangup.
        int hangUps = count(server, "callFromMobileHangup");
        // Row 2's coordinator has id 203. tap waits one second first, because the screen's
        // single-click listener drops quicker taps.
        MeetingActivity second = call(2);
        tap(second.findViewById(R.id.button_call_disconnect));
        assertTrue(second.isFinishing());
        waitFor(() -> count(server, "callFromMobileHangup") == hangUps + 1);
        StubServer.Request hangUp = CallsSupport.last(server, "callFromMobileHangup");
        assertEquals(CallsSupport.last(server, "readyForCall").get("broadcast_id"), hangUp.get("broadcast_id"));
        assertEquals("203", hangUp.get("receiver_id"));
        // A coordinator call ends with callFromMobileHangup and never with the emergency hang-up.
        assertEquals(0, count(server, "rapidEmergencyHangUp"));
    }

    @Test
    public void callScreenRestartsItsCameraStopsItsTimerWhenClosedAndNeedsTheMicrophone() {
        tapCoordinator(0);
        // The call screen is built through a controller here, so the test can drive its lifecycle.
        ActivityController<MeetingActivity> screen = Robolectric.buildActivity(MeetingActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
        MeetingActivity meeting = screen.get();
        CallsSupport.awaitConnected(meeting);
        Object client = MeetingActivity.peerConnectionClient;

        // The app goes to the background and comes back: the camera captures again.
        screen.pause().stop();
        waitFor(() -> cameraStopped(client));
        screen.start().resume();
        waitFor(() -> !cameraStopped(client));

        // The screen is closed while the call timer runs: the timer stops with it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        TextView timer = meeting.findViewById(R.id.textTimer);
        screen.pause().stop().destroy();
        String shown = timer.getText().toString();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(shown, timer.getText().toString());

        // The camera is allowed but the microphone is not: the call screen closes.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        tapCoordinator(1);
        MeetingActivity denied = next(MeetingActivity.class);
        denied.onRequestPermissionsResult(1, new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO},
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertTrue(denied.isFinishing());
    }
}
