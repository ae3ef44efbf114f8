package com.britevan.oni.calls;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.britevan.oni.Connectors.SocketConnection;
import com.britevan.oni.R;
import com.britevan.oni.Services.SocketService;
import com.britevan.oni.Sessions.Session;
import com.britevan.oni.app.TiaPerpheralApp;
import com.britevan.oni.retrofit.DataManager;
import com.britevan.oni.stub.StubServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCharacteristics;

import java.lang.reflect.Field;
import java.time.Duration;

import static com.britevan.oni.TestSupport.waitFor;
import static org.robolectric.Shadows.shadowOf;

/** The logged-in nurse 101 with the socket connected, a front camera, and helpers to follow a call. */
final class CallsSupport {
    private CallsSupport() {
    }

    static StubServer loggedIn() throws Exception {
        StubServer server = com.britevan.oni.TestSupport.server();
        Session.setBaseUrl(StubServer.BASE_URL);
        Session.setSocketUrl("http://" + StubServer.HOST + ":" + StubServer.SOCKET_PORT);
        DataManager.getDataManager().setUrl(StubServer.BASE_URL);
        Session.setUserId("101");
        Session.setSessionId("S-0101-0001");
        Session.setUserName("Somchai Jaidee");
        Session.setTurnUrl("turn:turn.oni.test:3478");
        Session.setTurnUName("cart");
        Session.setTurnPass("cart-pass");
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        CameraCharacteristics front = ShadowCameraCharacteristics.newCameraCharacteristics();
        ((ShadowCameraCharacteristics) Shadow.extract(front)).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_FRONT);
        shadowOf(app.getSystemService(CameraManager.class)).addCamera("1", front);
        if (!SocketConnection.isConnected()) {
            TiaPerpheralApp.getInstance().setSocketConnection();
            Robolectric.buildService(SocketService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
            waitFor(SocketConnection::isConnected);
        }
        return server;
    }

    /** The newest request or socket event of that name the server received, or null. */
    static StubServer.Request last(StubServer server, String path) {
        synchronized (server) {
            for (int i = server.received.size() - 1; i >= 0; i--) {
                if (server.received.get(i).path.equals(path)) {
                    return server.received.get(i);
                }
            }
        }
        return null;
    }

    /**
     * Opens the next screen while the server holds its replies: a screen that asks the socket in
     * onCreate and listens from onStart or onResume gets the reply once it listens, as on a device.
     */
    static <T extends Activity> T nextHolding(StubServer server, Class<T> screen) {
        synchronized (server) {
            return com.britevan.oni.TestSupport.next(screen);
        }
    }

    static StubServer.Request await(StubServer server, String path) {
        waitFor(() -> last(server, path) != null);
        return last(server, path);
    }

    static int count(StubServer server, String path) {
        synchronized (server) {
            return (int) server.received.stream().filter(request -> request.path.equals(path)).count();
        }
    }

    /** A tap a second after the last one (the app's single-click listeners drop quicker taps). */
    static void tap(View view) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static void awaitConnected(Activity meeting) {
        waitFor(() -> meeting.getString(R.string.call_connected).equals(text(meeting, R.id.toolbar_title)));
    }

    /** A field of the call's peer connection client, which the screen does not show. */
    static Object clientField(Object client, String name) throws Exception {
        Field field = client.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(client);
    }
}
