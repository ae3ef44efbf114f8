/*
 * Robolectric tests of calls that reach the app by push: ringing that is accepted, rejected or
 * left unanswered, and the prompt saying a coordinator is available. CallsApi builds each push's
 * data against the stub server, push broadcasts it as the push service would, and the test then
 * follows the started screens and the requests the server received. Each test starts logged in and
 * closes the socket at the end.
 */
package com.britevan.oni.calls;

import android.content.Intent;
import android.os.Looper;

import com.britevan.oni.Connectors.SocketConnection;
import com.britevan.oni.R;
import com.britevan.oni.Sessions.Session;
import com.britevan.oni.activities.CallActivity;
import com.britevan.oni.activities.CallRequestCoordinatorActivity;
import com.britevan.oni.activities.MeetingActivity;
import com.britevan.oni.stub.CallsApi;
import com.britevan.oni.stub.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Map;

import static com.britevan.oni.TestSupport.next;
import static com.britevan.oni.TestSupport.waitFor;
import static com.britevan.oni.calls.CallsSupport.await;
import static com.britevan.oni.calls.CallsSupport.count;
import static com.britevan.oni.calls.CallsSupport.tap;
import static com.britevan.oni.calls.CallsSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J32 an incoming call (accept, reject, no answer) and J35 the coordinator-available prompt, ended by a server notice. */
@RunWith(RobolectricTestRunner.class)
public class IncomingCallTest {
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = CallsSupport.loggedIn();
    }

    @After
    public void tearDown() {
        SocketConnection.disconnect();
    }

    /** Sends a push message to the app, as the push service does: a broadcast of the platform's push intent. */
    private static void push(Map<String, String> data) {
        // The action is the platform's push receive action, and setPackage limits delivery to this
        // app's receivers.
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Every entry of the push data becomes a string extra, as push payloads arrive.
        data.forEach(message::putExtra);
        RuntimeEnvironment.getApplication().sendBroadcast(message);
        // Running the main looper lets the receiver handle the broadcast and start its screen
        // before the test looks for it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void acceptedCallAnswersTheCallersOfferAndConnects() {
        Map<String, String> call = CallsApi.callCart(server, "101");
        push(call);
        CallActivity ringing = next(CallActivity.class);
        assertEquals("Dr. Wichai Srisawat", text(ringing, R.id.textName));

        tap(ringing.findViewById(R.id.imgViewAcceptCall));
        // Accepting closes the ringing screen and opens the meeting.
        assertTrue(ringing.isFinishing());
        MeetingActivity meeting = next(MeetingActivity.class);
        CallsSupport.awaitConnected(meeting);
        // The acceptance names the pushed broadcast and caller 301.
        StubServer.Request accept = await(server, "acceptCallFromMobile");
        assertEquals(call.get("broadcast_id"), accept.get("broadcast_id"));
        assertEquals("301", accept.get("caller_id"));
        // The callee answers the caller's offer and never sends its own offer.
        assertEquals(call.get("broadcast_id"), await(server, "sendAnswer").get("broadcast_id"));
        assertEquals(0, count(server, "sendOffer"));

        tap(meeting.findViewById(R.id.button_call_disconnect));
        StubServer.Request hangUp = await(server, "callFromMobileHangup");
        assertEquals(call.get("broadcast_id"), hangUp.get("broadcast_id"));
        // The hang-up is addressed back to caller 301 with the same broadcast id.
        assertEquals("301", hangUp.get("receiver_id"));
    }

    @Test
    public void rejectedOrUnansweredCallClosesTheRingingScreen() {
        push(CallsApi.callCart(server, "101"));
        CallActivity rejected = next(CallActivity.class);
        tap(rejected.findViewById(R.id.imgViewRejectCall));
        assertTrue(rejected.isFinishing());
        // A rejected call leaves no emergency id in the session.
        assertEquals("", Session.getEmergencyId());

        push(CallsApi.callCart(server, "101"));
        CallActivity unanswered = next(CallActivity.class);
        // Still ringing after 59 seconds but closed by 61, so the ring timeout falls between the
        // two.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
        assertFalse(unanswered.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(unanswered.isFinishing());
        // After the timeout the session is no longer marked as calling, and the call was never
        // accepted.
        assertFalse(Session.getIsCalling());
        assertEquals(0, count(server, "acceptCallFromMobile"));
    }

    @Test
    public void availableCoordinatorPromptCallsTheCoordinatorAboutThePatient() {
        push(CallsApi.coordinatorAvailable(server, "204", "509"));
        CallRequestCoordinatorActivity prompt = next(CallRequestCoordinatorActivity.class);
        // The heading is built from the pushed coordinator's name.
        assertEquals("Dr. Duangjai Sukprasert is available now . You can call doctor", text(prompt, R.id.txtHead));
        assertEquals("Jintana Yodsri", text(prompt, R.id.txtPatientName));

        prompt.findViewById(R.id.btnCall).performClick();
        MeetingActivity meeting = next(MeetingActivity.class);
        CallsSupport.awaitConnected(meeting);
        // The call request carries the coordinator 204 and patient 509 from the push.
        StubServer.Request makeCall = await(server, "makeCallToUser");
        assertEquals("204", makeCall.get("receiver_id"));
        assertEquals("509", makeCall.get("patient_id"));

        // A server notice that the other side went offline ends the call without a hang-up back.
        CallsApi.notice(server, "onCartUserOffline", "Dr. Duangjai Sukprasert went offline");
        // The notice closes the meeting and its text is shown as a toast.
        waitFor(meeting::isFinishing);
        assertEquals("Dr. Duangjai Sukprasert went offline", ShadowToast.getTextOfLatestToast());
        assertEquals(0, count(server, "callFromMobileHangup"));
    }
}
