package com.britevan.oni.login;

import android.app.Application;
import android.content.Intent;

import com.britevan.oni.Connectors.SocketConnection;
import com.britevan.oni.Services.SocketService;
import com.britevan.oni.Sessions.Session;
import com.britevan.oni.app.TiaPerpheralApp;
import com.britevan.oni.retrofit.DataManager;
import com.britevan.oni.stub.StubServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import static com.britevan.oni.TestSupport.waitFor;
import static org.robolectric.Shadows.shadowOf;

/** The state the app is in after the app code (and, for logged-in screens, after login), and the socket. */
final class LoginSupport {
    static final String USER_ID = "101";
    static final String SESSION_ID = "S-0101-0001";

    private LoginSupport() {
    }

    static void serverStored() {
        Session.setBaseUrl(StubServer.BASE_URL);
        Session.setSocketUrl("http://" + StubServer.HOST + ":" + StubServer.SOCKET_PORT);
        DataManager.getDataManager().setUrl(StubServer.BASE_URL);
    }

    static void loggedIn(String sessionId) {
        serverStored();
        Session.setUserId(USER_ID);
        Session.setSessionId(sessionId);
        Session.setUserName("Somchai Jaidee");
    }

    /** Starts the socket service as the app does and waits for the connection. */
    static ServiceController<SocketService> startSocket() {
        Application app = RuntimeEnvironment.getApplication();
        TiaPerpheralApp.getInstance().setSocketConnection();
        Intent service = shadowOf(app).getNextStartedService();
        ServiceController<SocketService> controller = Robolectric.buildService(SocketService.class, service).create().startCommand(0, 1);
        waitFor(SocketConnection::isConnected);
        return controller;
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

    static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
    }
}
