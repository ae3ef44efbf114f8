package com.britevan.oni.start;

import android.widget.EditText;

import com.britevan.oni.R;
import com.britevan.oni.Sessions.Session;
import com.britevan.oni.activities.AppCodeActivity;
import com.britevan.oni.activities.NurseLoginActivity;
import com.britevan.oni.activities.SplashActivity;
import com.britevan.oni.stub.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static com.britevan.oni.TestSupport.next;
import static com.britevan.oni.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** J1 start and J2 app code, through the launcher and the app-code screen. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = com.britevan.oni.TestSupport.server();
    }

    private AppCodeActivity enterCode(String code) {
        Robolectric.buildActivity(SplashActivity.class).setup();
        AppCodeActivity screen = next(AppCodeActivity.class);
        ((EditText) screen.findViewById(R.id.edtTextData)).setText(code);
        screen.findViewById(R.id.btnContinue).performClick();
        return screen;
    }

    @Test
    public void knownCodeStoresTheServerAndLaterStartsOpenLogin() {
        enterCode("RCTPONI");
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        next(NurseLoginActivity.class);
        assertEquals(StubServer.BASE_URL, Session.getBaseUrl());
        assertEquals("http://127.0.0.1:8090", Session.getSocketUrl());
        assertEquals("turn:127.0.0.1:3478", Session.getTurnUrl());
        assertEquals("Cart", server.received.get(0).get("type"));

        Robolectric.buildActivity(SplashActivity.class).setup();
        next(NurseLoginActivity.class);
    }

    @Test
    public void unknownCodeStaysWithTheError() {
        AppCodeActivity screen = enterCode("NOSUCH");
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Please enter correct App code", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertEquals("", Session.getBaseUrl());
    }
}
