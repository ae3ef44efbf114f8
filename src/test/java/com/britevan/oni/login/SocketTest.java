/*
 * Checks how the app reacts to the socket server: a logout pushed by the server, a session
 * rejected on connect, the on-screen connection indicator with reconnection, and the payload
 * cipher shared with the stub. Each socket test first builds a screen that stays open while the
 * socket runs. It then starts the socket service through LoginSupport and triggers server events
 * with SocketApi. backAtTheStartLoggedOut is the shared expectation for both logout paths, and
 * tearDown disconnects so one test's connection does not reach the next.
 */
package com.britevan.oni.login;

import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.widget.ImageView;

import com.britevan.oni.Connectors.SocketConnection;
import com.britevan.oni.Encryption.AESCrypt;
import com.britevan.oni.R;
import com.britevan.oni.Services.SocketService;
import com.britevan.oni.Sessions.Session;
import com.britevan.oni.activities.MenuActivity;
import com.britevan.oni.activities.SettingsActivity;
import com.britevan.oni.activities.SplashActivity;
import com.britevan.oni.stub.SocketApi;
import com.britevan.oni.stub.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import static com.britevan.oni.TestSupport.waitFor;
import static com.britevan.oni.login.LoginSupport.last;
import static com.britevan.oni.login.LoginSupport.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.robolectric.util.ReflectionHelpers.getField;

/** J7 server logout and session expiry over the socket, J28 the connection state on screen, the payload cipher. */
@RunWith(RobolectricTestRunner.class)
public class SocketTest {
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = com.britevan.oni.TestSupport.server();
    }

    @After
    public void tearDown() {
        SocketConnection.disconnect();
    }

    /**
     * Waits for the splash screen to be started, then expects the user and session ids cleared to
     * empty strings.
     */
    private void backAtTheStartLoggedOut() {
        waitFor(() -> nextStarted() != null);
        assertEquals(SplashActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertEquals("", Session.getUserId());
        assertEquals("", Session.getSessionId());
    }

    @Test
    public void serverLogoutSendsTheUserBackToTheStart() {
        LoginSupport.loggedIn(LoginSupport.SESSION_ID);
        // A menu screen is open when the logout arrives; setUser with code "100" is awaited first,
        // so the logout goes to a registered user.
        Robolectric.buildActivity(MenuActivity.class).setup();
        LoginSupport.startSocket();
        waitFor(() -> last(server, "setUser") != null);
        assertEquals("100", last(server, "setUser").get("code"));

        SocketApi.sendLogout(server, LoginSupport.USER_ID);
        backAtTheStartLoggedOut();
    }

    @Test
    public void expiredSessionOnConnectSendsTheUserBackToTheStart() {
        // The stub answers setUser for this session id with code "200", and the user is sent back
        // with no further event.
        LoginSupport.loggedIn("S-expired");
        Robolectric.buildActivity(SettingsActivity.class).setup();
        LoginSupport.startSocket();
        backAtTheStartLoggedOut();
        assertEquals("200", last(server, "setUser").get("code"));
    }

    /**
     * Builds the filter the indicator is expected to carry; PorterDuffColorFilter compares color
     * and mode in equals, so it can be matched against the image's filter.
     */
    private static PorterDuffColorFilter tint(SettingsActivity screen, int color) {
        return new PorterDuffColorFilter(screen.getColor(color), PorterDuff.Mode.SRC_ATOP);
    }

    @Test
    public void connectionStateReachesTheScreenAndTheSocketReconnects() {
        LoginSupport.loggedIn(LoginSupport.SESSION_ID);
        SettingsActivity screen = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ImageView indication = screen.findViewById(R.id.indicationImage);
        // The indicator shows the disconnected tint before the service starts.
        assertEquals(tint(screen, R.color.disconnected), indication.getColorFilter());
        ServiceController<SocketService> service = LoginSupport.startSocket();
        waitFor(() -> tint(screen, R.color.connected).equals(indication.getColorFilter()));

        // When the server drops its connections, the indicator has to show disconnected and then
        // connected again once the socket reconnects by itself, with the status text updated.
        SocketApi.dropConnections(server);
        waitFor(() -> tint(screen, R.color.disconnected).equals(indication.getColorFilter()));
        waitFor(() -> tint(screen, R.color.connected).equals(indication.getColorFilter()));
        assertEquals("Server Connected", Session.getServerStatus());

        // A stopped service disconnects and its connection thread ends.
        Thread thread = getField(service.get(), "mThread");
        // The thread is read before destroy, so its end can still be observed afterwards.
        service.destroy();
        waitFor(() -> tint(screen, R.color.disconnected).equals(indication.getColorFilter()));
        waitFor(() -> !thread.isAlive());
    }

    @Test
    public void socketPayloadsDecryptOnBothSides() throws Exception {
        // The message holds non-ASCII text, so both directions are checked beyond plain ASCII.
        String payload = "{\"broadcast_id\":\"77\",\"message\":\"ห้อง 3\"}";
        // The app's AESCrypt and the stub's cipher have to read each other's output in both
        // directions.
        assertEquals(payload, new AESCrypt().decrypt(SocketApi.encrypt(payload)));
        assertEquals(payload, SocketApi.decrypt(new AESCrypt().encrypt(payload)));
    }
}
