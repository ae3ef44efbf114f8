/*
 * Drives app start and app-code entry against the stub server: SplashActivity leads to
 * AppCodeActivity, a code is typed and submitted, and each test follows what starts next. A plain
 * code stores the server URLs in Session and opens NurseLoginActivity, and a later start goes
 * straight to login. A code with a certificate first waits on a DownloadManager request, which
 * downloadCompletes serves and announces; login then opens and the socket service starts. tearDown
 * disconnects SocketConnection after each test, because a test may leave the socket connected.
 */
package com.britevan.oni.start;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;

import com.britevan.oni.Connectors.SocketConnection;
import com.britevan.oni.R;
import com.britevan.oni.Services.SocketService;
import com.britevan.oni.Sessions.Session;
import com.britevan.oni.activities.AppCodeActivity;
import com.britevan.oni.activities.NurseLoginActivity;
import com.britevan.oni.activities.SplashActivity;
import com.britevan.oni.app.TiaPerpheralApp;
import com.britevan.oni.stub.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;

import static com.britevan.oni.TestSupport.next;
import static com.britevan.oni.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J1 start and J2 app code, through the launcher and the app-code screen. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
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
     * Launches the app fresh, types the code and taps Continue, then returns the screen at once;
     * each caller waits for the server's reply itself.
     */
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
        // Checking the code takes a round-trip to the server, so the test waits until an activity
        // has been started.
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        next(NurseLoginActivity.class);
        assertEquals(StubServer.BASE_URL, Session.getBaseUrl());
        assertEquals("http://127.0.0.1:8090", Session.getSocketUrl());
        assertEquals("turn:127.0.0.1:3478", Session.getTurnUrl());
        // The first request the stub received is expected to carry type "Cart".
        assertEquals("Cart", server.received.get(0).get("type"));

        // With the server now stored, a second launch is expected to skip the app-code screen.
        Robolectric.buildActivity(SplashActivity.class).setup();
        next(NurseLoginActivity.class);
    }

    /** The platform's download service fetches the requested file to its destination and tells that it completed. */
    private static void downloadCompletes(Application app) throws Exception {
        ShadowDownloadManager downloads = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
        // Exactly one download must have been queued, and no screen may start until it completes.
        waitFor(() -> downloads.getRequestCount() == 1);
        assertNull(shadowOf(app).peekNextStartedActivity());
        ShadowDownloadManager.ShadowRequest request = shadowOf(downloads.getRequest(0));
        // The download manager only records the request, so the test fetches the URI itself and
        // writes the file to the requested destination, creating the folders first.
        File destination = new File(request.getDestination().getPath());
        destination.getParentFile().mkdirs();
        try (InputStream in = new URL(request.getUri().toString()).openStream()) {
            Files.copy(in, destination.toPath());
        }
        // Broadcasts completion for download id 1, the one request queued; idling the looper
        // delivers the broadcast to its receiver.
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 1L));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void codeWithACertificateOpensLoginOnceTheCertificateIsStoredAndTheSocketConnected() throws Exception {
        // Public folders under the external storage, as on a device.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        AppCodeActivity screen = enterCode("RCTPCERT");
        Application app = RuntimeEnvironment.getApplication();
        downloadCompletes(app);

        // Once the download completes, the app-code screen finishes and login is started.
        assertTrue(screen.isFinishing());
        next(NurseLoginActivity.class);
        // The certificate is kept in the app's own folder, not in the shared Downloads.
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/server/certs/oni-ca.crt")),
                Files.readAllBytes(new File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "TiaMD/oni-ca.crt").toPath()));
        assertFalse(new File(Environment.getExternalStorageDirectory(), "Download/TiaMD/oni-ca.crt").exists());
        // Builds the service from the intent the app started and delivers one start command; the
        // test then waits for the socket to connect.
        Robolectric.buildService(SocketService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        waitFor(SocketConnection::isConnected);
    }

    @Test
    public void codeWithACertificateEnteredAgainRestartsTheRunningSocketService() throws Exception {
        // The socket service that a start with a stored server runs, then the scanner's eight taps reopen the app-code screen.
        Application app = RuntimeEnvironment.getApplication();
        // setSocketConnection starts the service; its intent is kept so the test can later check
        // that the same service is stopped and started again.
        TiaPerpheralApp.getInstance().setSocketConnection();
        Intent running = shadowOf(app).getNextStartedService();
        AppCodeActivity screen = Robolectric.buildActivity(AppCodeActivity.class).setup().get();
        ((EditText) screen.findViewById(R.id.edtTextData)).setText("RCTPCERT");
        screen.findViewById(R.id.btnContinue).performClick();
        downloadCompletes(app);

        next(NurseLoginActivity.class);
        // filterEquals compares action, data, type, class and categories but not extras, so this
        // matches the same service component.
        assertTrue(running.filterEquals(shadowOf(app).getNextStoppedService()));
        assertTrue(running.filterEquals(shadowOf(app).getNextStartedService()));
    }

    @Test
    public void unknownCodeStaysWithTheError() {
        AppCodeActivity screen = enterCode("NOSUCH");
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        // An unknown code leaves this error toast, starts nothing and stores no base URL.
        assertEquals("Please enter correct App code", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertEquals("", Session.getBaseUrl());
    }
}
