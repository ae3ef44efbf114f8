package com.britevan.oni.calls;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageButton;

import androidx.recyclerview.widget.RecyclerView;

import com.britevan.oni.Connectors.SocketConnection;
import com.britevan.oni.R;
import com.britevan.oni.Sessions.Session;
import com.britevan.oni.activities.AppointmentListActivity;
import com.britevan.oni.activities.DoctorsListActivity;
import com.britevan.oni.activities.MeetingActivity;
import com.britevan.oni.models.Appointment;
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
import org.robolectric.shadows.ShadowToast;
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
    private DoctorsListActivity coordinators;

    @Before
    public void setUp() throws Exception {
        server = CallsSupport.loggedIn();
        Session.setPatientId("505");
        Appointment appointment = new Gson().fromJson(
                "{\"allocation_id\":\"A-77\",\"patient_id\":\"505\",\"patient_name\":\"Kanya Pongpan\",\"patient_card_no\":\"1103700055555\"}", Appointment.class);
        coordinators = Robolectric.buildActivity(DoctorsListActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), DoctorsListActivity.class).putExtra("appointment", appointment)).setup().get();
    }

    @After
    public void tearDown() {
        SocketConnection.disconnect();
    }

    private RecyclerView list() {
        return coordinators.findViewById(R.id.recyclerView);
    }

    /** Taps the coordinator in the row and follows the call until it is connected. */
    private MeetingActivity call(int row) {
        waitFor(() -> list().getAdapter().getItemCount() > row);
        list().scrollToPosition(row);
        waitFor(() -> list().findViewHolderForAdapterPosition(row) != null);
        list().findViewHolderForAdapterPosition(row).itemView.performClick();
        MeetingActivity meeting = next(MeetingActivity.class);
        CallsSupport.awaitConnected(meeting);
        return meeting;
    }

    @Test
    public void coordinatorListPagesAndATapCallsTheCoordinatorUntilConnectedWithTimer() {
        assertEquals("Kanya Pongpan", text(coordinators, R.id.text_name));
        waitFor(() -> list().getAdapter().getItemCount() == 10);
        list().scrollBy(0, 10000);
        waitFor(() -> list().getAdapter().getItemCount() == 12);
        assertEquals("10", CallsSupport.last(server, "fetchCoordinatorsList").get("start"));

        MeetingActivity meeting = call(1);
        StubServer.Request makeCall = CallsSupport.last(server, "makeCallToUser");
        assertEquals("101", makeCall.get("sender_id"));
        assertEquals("202", makeCall.get("receiver_id"));
        assertEquals("505", makeCall.get("patient_id"));
        String broadcastId = await(server, "readyForCall").get("broadcast_id");
        assertEquals(broadcastId, await(server, "sendOffer").get("broadcast_id"));
        assertTrue(await(server, "sendOffer").get("sdp").contains("m=video"));
        waitFor(() -> CallsSupport.count(server, "sendCandidate") >= 4);
        assertTrue(server.received.stream().anyMatch(request -> request.path.equals("sendCandidate")
                && request.get("candidate").contains("turn.oni.test") && request.get("candidate").contains("typ relay")));

        waitFor(() -> meeting.getString(R.string.call_connected).equals(text(meeting, R.id.textStatus)));
        assertEquals("0:00", text(meeting, R.id.textTimer));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
        assertEquals("0:03", text(meeting, R.id.textTimer));
    }

    @Test
    public void finishSendsTheLeaveRequestAndOpensTheAppointments() {
        coordinators.findViewById(R.id.btn_finish).performClick();
        StubServer.Request leave = await(server, "technicianLeaveRequest");
        assertEquals("A-77", leave.get("allocation_id"));
        assertEquals("101", leave.get("user_id"));
        assertEquals("Somchai Jaidee", leave.get("user_name"));
        assertEquals("505", leave.get("patient"));
        assertEquals(AppointmentListActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void controlsSwitchVideoMicAndSpeakerAndBothSidesCanHangUp() throws Exception {
        MeetingActivity meeting = call(0);
        Object client = MeetingActivity.peerConnectionClient;
        ImageButton video = meeting.findViewById(R.id.button_enable_video);
        video.performClick();
        assertEquals(R.drawable.ic_video_off, shadowOf(video.getDrawable()).getCreatedFromResId());
        assertEquals(View.GONE, meeting.findViewById(R.id.pip_video_view).getVisibility());
        ImageButton mic = meeting.findViewById(R.id.button_enable_audio);
        mic.performClick();
        assertEquals(R.drawable.ic_mic_off, shadowOf(mic.getDrawable()).getCreatedFromResId());
        waitFor(() -> {
            try {
                return !((MediaStreamTrack) clientField(client, "localVideoTrack")).enabled()
                        && !((MediaStreamTrack) clientField(client, "localAudioTrack")).enabled();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        AudioManager audio = (AudioManager) meeting.getSystemService(Context.AUDIO_SERVICE);
        assertTrue(audio.isSpeakerphoneOn());
        ImageButton speaker = meeting.findViewById(R.id.button_enable_speaker);
        speaker.performClick();
        assertEquals(R.drawable.ic_volume_off, shadowOf(speaker.getDrawable()).getCreatedFromResId());
        assertFalse(audio.isSpeakerphoneOn());

        // The coordinator hangs up: the call ends with a message.
        String broadcastId = CallsSupport.last(server, "readyForCall").get("broadcast_id");
        CallsApi.hangUp(server);
        waitFor(meeting::isFinishing);
        assertEquals(meeting.getString(R.string.call_ended_by_participant), ShadowToast.getTextOfLatestToast());
        assertEquals("ended", CallsApi.call(server, broadcastId).get("state").getAsString());
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());

        // The nurse hangs up: a call to a coordinator ends with callFromMobileHangup.
        int hangUps = count(server, "callFromMobileHangup");
        MeetingActivity second = call(2);
        tap(second.findViewById(R.id.button_call_disconnect));
        assertTrue(second.isFinishing());
        waitFor(() -> count(server, "callFromMobileHangup") == hangUps + 1);
        StubServer.Request hangUp = CallsSupport.last(server, "callFromMobileHangup");
        assertEquals(CallsSupport.last(server, "readyForCall").get("broadcast_id"), hangUp.get("broadcast_id"));
        assertEquals("203", hangUp.get("receiver_id"));
        assertEquals(0, count(server, "rapidEmergencyHangUp"));
    }
}
