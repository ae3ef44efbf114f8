/*
 * Wraps one Socket.IO client that the rest of the app uses to talk to the call server:
 * constructing a SocketConnection builds the client and registers its event handlers, and the
 * static methods then emit requests on it. Incoming events either update Session state, pass
 * WebRTC signaling to one registered WebRTCEventListeners, or become broadcasts limited to this
 * app's package. Outgoing emits read user, emergency and receiver ids from Session, and several
 * acks write new ids back, so call order matters: connectToDoctor, connectToCart or
 * sendRapidEmergencyRequest store the ids that sendReadyForCall, sendOffer, sendCandidate and the
 * hang-up methods read later. Server payloads for lists and call setup are decrypted with the
 * shared AESCrypt before parsing, and the socket's OkHttpClient gets its TLS trust from
 * getUnsafeHttpClient.
 */
package com.britevan.oni.Connectors;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.britevan.oni.Encryption.AESCrypt;
import com.britevan.oni.Sessions.Session;
import com.britevan.oni.activities.SplashActivity;
import com.britevan.oni.app.TiaPerpheralApp;
import com.britevan.oni.models.CallEvent;
import com.britevan.oni.models.ContactResponse;
import com.britevan.oni.models.MissCallUser;
import com.britevan.oni.models.PatientListResponse;

import io.socket.client.Ack;
import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;
import io.socket.engineio.client.transports.WebSocket;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.Arrays;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.IceCandidate;
import org.webrtc.SessionDescription;

/**
 * All fields are static, so every caller shares one socket, one cipher and one listener, however
 * many instances are created.
 */
public class SocketConnection {

    /**
     * Shared cipher: acks use it to decrypt server payloads, and sendRapidEmergencyRequest uses it
     * to encrypt outgoing text. It is set by the instance initializer.
     */
    static AESCrypt aesCrypt;
    /**
     * The only receiver of WebRTC signaling events. It is null until setOnWebRTCListeners runs,
     * and each signaling handler checks for null, so events that arrive earlier are dropped.
     */
    private static WebRTCEventListeners webRTCEventListeners;
    /**
     * Reassigned each time a SocketConnection is constructed. connect, disconnect, isConnected and
     * fetchPatientList check for null and do nothing before the first construction; the other
     * static methods call it directly.
     */
    static Socket mSocket;

    {
        // Instance initializer: it runs on each new SocketConnection and replaces the static
        // socket, so the handlers below are attached only to the newest socket.
        Log.d("TiaMD ", "Socket Start Socket CONNECTION ");
        try {
            // Each getUnsafeHttpClient call builds a separate OkHttpClient. The library-wide
            // WebSocket default and the two clients placed in options are distinct objects with
            // the same trust setup.
            IO.setDefaultOkHttpWebSocketFactory(getUnsafeHttpClient());
            IO.Options options = new IO.Options();
            // Connection timeout in milliseconds, here 30 seconds.
            options.timeout = 30000;
            options.callFactory = getUnsafeHttpClient();
            options.webSocketFactory = getUnsafeHttpClient();
            // Limiting transports to WebSocket skips HTTP long-polling, so the connection is
            // opened directly as a WebSocket.
            options.transports = new String[]{WebSocket.NAME};
            // A malformed socket URL from Session aborts construction with a RuntimeException that
            // wraps the URISyntaxException.
            mSocket = IO.socket(Session.getSocketUrl(), options);
        } catch (URISyntaxException e) {
            throw new RuntimeException(e);
        }

        try {
            // A failing AESCrypt constructor is only logged, and aesCrypt is not assigned by this
            // run. Later decrypt calls inside acks then throw, and their own catch blocks swallow
            // the exception.
            aesCrypt = new AESCrypt();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // On each connect, the stored user is registered again through setUser, but only when a
        // user id is present. The handler then sets the status text and sends an app-local
        // broadcast.
        mSocket.on(Socket.EVENT_CONNECT, new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                Log.d("peripheralssocket", "Socket EVENT_CONNECT getUserId " + Session.getUserId());
                // An empty stored user id skips registration, so a logged-out app never emits
                // setUser with a blank id.
                if (!Session.getUserId().isEmpty()) {
                    setUser();
                }
                Intent intentBroadcast = new Intent("com.britevan.rapidresponzcph.Services.socketconnected");
                // setPackage restricts delivery to receivers inside this app; every broadcast in
                // this class does the same.
                intentBroadcast.setPackage(TiaPerpheralApp.appContext.getPackageName());
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                    intentBroadcast.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                Session.setServerStatus("Server Connected");
                TiaPerpheralApp.appContext.sendBroadcast(intentBroadcast);
            }
        });
        // This handler and the others whose body only loops over args just log each argument. They
        // change no Session state and send no broadcast.
        mSocket.on(Socket.EVENT_CONNECTING, new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                Log.d("peripheralssocket", "Socket EVENT_CONNECTING: ");
                for (Object arg : args) {
                    Log.d("TiaMD ", "Socket EVENT_CONNECTING: " + arg.toString());
                }
            }
        });
        mSocket.on(Socket.EVENT_CONNECT_TIMEOUT, new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                Log.d("peripheralssocket", "Socket EVENT_CONNECT_TIMEOUT: ");
                for (Object arg : args) {
                    Log.d("TiaMD ", "Socket EVENT_CONNECT_TIMEOUT: " + arg.toString());
                }
            }
        });
        // Connect errors record an error status and notify in-app receivers. Each argument is
        // logged only after the broadcast has been sent.
        mSocket.on(Socket.EVENT_CONNECT_ERROR, new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                Log.d("peripheralssocket", "Socket EVENT_CONNECT_ERROR: ");
                Intent intentBroadcast = new Intent("com.britevan.rapidresponzcph.Services.socketConnectError");
                intentBroadcast.setPackage(TiaPerpheralApp.appContext.getPackageName());
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                    intentBroadcast.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                Session.setServerStatus("Server Connection error");
                TiaPerpheralApp.appContext.sendBroadcast(intentBroadcast);
                Log.d("TiaMD ", "SOCKET_CONNECT_ERROR BroadCast send");
                for (Object arg : args) {
                    Log.d("TiaMD ", "Socket EVENT_CONNECT_ERROR: " + arg.toString());
                }
            }
        });
        // The status is written before the broadcast is sent, so any receiver that reads Session
        // sees "Server Disconnected".
        mSocket.on(Socket.EVENT_DISCONNECT, new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                Log.d("peripheralssocket", "Socket EVENT_DISCONNECT: ");
                Intent intentBroadcast = new Intent("com.britevan.rapidresponzcph.Services.socketdisconnected");
                intentBroadcast.setPackage(TiaPerpheralApp.appContext.getPackageName());
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                    intentBroadcast.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                Session.setServerStatus("Server Disconnected");
                TiaPerpheralApp.appContext.sendBroadcast(intentBroadcast);
                Log.d("TiaMD ", "SOCKET_DISCONNECTED BroadCast send");
                for (Object arg : args) {
                    Log.d("TiaMD ", "Socket EVENT_DISCONNECT: " + arg.toString());
                }
            }
        });
        // Reconnect restores the "Server Connected" status and broadcasts its own action. This
        // handler does not emit setUser itself.
        mSocket.on(Socket.EVENT_RECONNECT, new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                Log.d("peripheralssocket", "Socket SOCKET_RECONNECTED: ");
                Intent intentBroadcast = new Intent("com.britevan.rapidresponzcph.Services.socketReconnected");
                intentBroadcast.setPackage(TiaPerpheralApp.appContext.getPackageName());
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                    intentBroadcast.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                Session.setServerStatus("Server Connected");
                TiaPerpheralApp.appContext.sendBroadcast(intentBroadcast);
                for (Object arg : args) {
                    Log.d("TiaMD ", "Socket EVENT_RECONNECT: " + arg.toString());
                }
            }
        });
        mSocket.on(Socket.EVENT_RECONNECT_ATTEMPT, new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                Log.d("TiaMD ", "Socket EVENT_RECONNECT_ATTEMPT: ");
                for (Object arg : args) {
                    Log.d("TiaMD ", "Socket EVENT_RECONNECT_ATTEMPT: " + arg.toString());
                }
            }
        });
        // Reconnect errors broadcast an error action but, unlike connect errors, leave the stored
        // server status unchanged.
        mSocket.on(Socket.EVENT_RECONNECT_ERROR, new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                Log.d("peripheralssocket", "Socket EVENT_RECONNECT_ERROR: ");
                Intent intentBroadcast = new Intent("com.britevan.rapidresponzcph.Services.socketReConnectError");
                intentBroadcast.setPackage(TiaPerpheralApp.appContext.getPackageName());
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                    intentBroadcast.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                TiaPerpheralApp.appContext.sendBroadcast(intentBroadcast);
                Log.d("TiaMD ", "SOCKET_RECONNECT_ERROR BroadCast send");
                for (Object arg : args) {
                    Log.d("TiaMD ", "Socket EVENT_RECONNECT_ERROR: " + arg.toString());
                }
            }
        });
        mSocket.on(Socket.EVENT_RECONNECTING, new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                Log.d("peripheralssocket", "Socket EVENT_RECONNECTING: ");
                for (Object arg : args) {
                    Log.d("TiaMD ", "Socket EVENT_RECONNECTING: " + arg.toString());
                }
            }
        });
        mSocket.on(Socket.EVENT_RECONNECT_FAILED, new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                Log.d("TiaMD ", "Socket EVENT_RECONNECT_FAILED: ");
                for (Object arg : args) {
                    Log.d("TiaMD ", "Socket EVENT_RECONNECT_FAILED: " + arg.toString());
                }
            }
        });
        mSocket.on(Socket.EVENT_ERROR, new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                Log.d("peripheralssocket", "Socket EVENT_ERROR: ");
                for (Object arg : args) {
                    Log.d("TiaMD ", "Socket EVENT_ERROR: " + arg.toString());
                }
            }
        });
        mSocket.on(Socket.EVENT_MESSAGE, new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                Log.d("TiaMD ", "Socket EVENT_MESSAGE: ");
                for (Object arg : args) {
                    Log.d("TiaMD ", "Socket EVENT_MESSAGE: " + arg.toString());
                }
            }
        });

        // Ping and pong are registered with empty bodies, so these events have no effect here.
        mSocket.on(Socket.EVENT_PING, new Emitter.Listener() {
            @Override
            public void call(Object... args) {

            }
        });
        mSocket.on(Socket.EVENT_PONG, new Emitter.Listener() {
            @Override
            public void call(Object... args) {

            }
        });
        // args[0] carries the peer id. It is stored as the receiver id even when empty, but the
        // listener is notified only when the text is non-empty.
        mSocket.on("onReady", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                Log.d("peripheralssocket", "OnReady...." + args[0].toString());
                Session.setReceiverId(args[0].toString());
                if (!TextUtils.isEmpty(args[0].toString())) {
                    if (webRTCEventListeners != null) {
                        webRTCEventListeners.onReadyResponseReceived(args[0].toString());
                    }
                }
            }
        });
        // The offer payload is forwarded as its string form without parsing. It is dropped when no
        // listener is registered.
        mSocket.on("onOffer", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                Log.d("peripheralssocket", "onOffer.... ");
                if (webRTCEventListeners != null) {
                    webRTCEventListeners.onOfferResponseReceived(args[0].toString());
                }

            }
        });
        // The answer is handled the same way as the offer: passed on as text, or dropped when
        // there is no listener.
        mSocket.on("onAnswer", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                Log.d("peripheralssocket", "onAnswer.... ");
                if (webRTCEventListeners != null) {
                    webRTCEventListeners.onAnswerResponseReceived(args[0].toString());
                }

            }
        });

        // Empty candidate payloads are ignored; only non-empty text reaches the listener.
        mSocket.on("onCandidate", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                Log.d("peripheralssocket", "On Candidate ....");
                if (!TextUtils.isEmpty(args[0].toString())) {
                    if (webRTCEventListeners != null) {
                        webRTCEventListeners.onCandidateResponseReceived(args[0].toString());
                    }
                }
            }
        });
        // A hang-up counts only while Session says a call is in progress. The dropped flag is set
        // before the listener is notified, so it already reads true when the listener runs.
        mSocket.on("onRemoteHangUp", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                Log.d("peripheralssocket", "On RemoteHangUp ....");
                try {
                    // Only a valid JSON payload is accepted as a hang-up
                    new JSONObject(args[0].toString());
                    // Both a registered listener and an active call are required. Otherwise the
                    // event is ignored and the dropped flag keeps its previous value.
                    if (webRTCEventListeners != null && Session.getIsCalling()) {
                        Session.setCallDropped(true);
                        webRTCEventListeners.onRemoteHangUpResponseReceived();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // Registered with an empty body, so call rejections are received but cause no action.
        mSocket.on("onRejectCall", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
            }
        });
        mSocket.on("notificationAlert", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                Log.d("peripheralssocket", "notificationAlert Event: ");
            }
        });
        // The server text is relayed unchanged as the "message" extra of an app-local broadcast.
        mSocket.on("onMessageFromServer", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                Log.d("peripheralssocket", "onMessageFromServer : ");
                Intent intent = new Intent("100111");
                intent.setPackage(TiaPerpheralApp.appContext.getPackageName());
                intent.putExtra("message", args[0].toString());
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                TiaPerpheralApp.appContext.sendBroadcast(intent);
            }
        });
        // Empty handler, so callback-request rejections are received but cause no action.
        mSocket.on("onRejectCallBackRequest", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
            }
        });
        // Any exception while building or sending this broadcast is discarded without logging.
        mSocket.on("onCartUserOffline", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                try {
                    Log.d("peripheralssocket", "Socket: onCartUserOffline " + args[0].toString());
                    Intent intent = new Intent("100007");
                    intent.setPackage(TiaPerpheralApp.appContext.getPackageName());
                    intent.putExtra("message", args[0].toString());
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    TiaPerpheralApp.appContext.sendBroadcast(intent);
                } catch (Exception e) {
                }
            }
        });
        // Server-forced logout. The socket is disconnected before the session fields are blanked.
        // The UI is then reset in one of two ways, depending on Session.getIsRunning().
        mSocket.on("logout", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                Log.d("TiaMD ", "Socket: LOGOUT " + Session.getIsRunning());
                disconnect();
                Session.setSessionId("");
                Session.setUserId("");
                Session.setDoctorId("");
                Session.setUserName("");
                Session.setUserLevel("");
                Session.setAdmin("");
                // When running, the current activity starts SplashActivity with NEW_TASK |
                // CLEAR_TASK, which replaces the existing back stack, and finishes itself.
                // Otherwise a close-call broadcast is sent instead.
                if (Session.getIsRunning()) {
                    Intent mainIntent = new Intent(TiaPerpheralApp.currentActivity, SplashActivity.class);
                    mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    TiaPerpheralApp.currentActivity.startActivity(mainIntent);
                    TiaPerpheralApp.currentActivity.finish();
                } else {
                    Intent intentBroadcast = new Intent("com.britevan.rapidresponzcph.Services.closecall");
                    intentBroadcast.setPackage(TiaPerpheralApp.appContext.getPackageName());
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                        intentBroadcast.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    TiaPerpheralApp.appContext.sendBroadcast(intentBroadcast);
                    Log.d("TiaMD ", "CLOSE_CALL BroadCast send");
                }
            }
        });

        // This handler and updateEmergency only log; their payloads are never read.
        mSocket.on("mappedPatDetails", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                Log.d("tiamdmobile", "mappedPatDetails");
            }
        });
        mSocket.on("updateEmergency", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                Log.d("tiamdmobile", "updateEmergency");
            }
        });
        // cartNotAvailable and onNoFocusOnBrowser send broadcasts with no extras, so only the
        // action string tells them apart.
        mSocket.on("cartNotAvailable", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                Log.d("peripheralssocket", "cartNotAvailable: ");
                Intent intent = new Intent("100002");
                intent.setPackage(TiaPerpheralApp.appContext.getPackageName());
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                TiaPerpheralApp.appContext.sendBroadcast(intent);
            }
        });
        mSocket.on("onNoFocusOnBrowser", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                Log.d("peripheralssocket", "onNoFocusOnBrowser: ");
                Intent intent = new Intent("100005");
                intent.setPackage(TiaPerpheralApp.appContext.getPackageName());
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                TiaPerpheralApp.appContext.sendBroadcast(intent);
            }
        });
        // Copies four string fields from the JSON payload into extras. getString throws on the
        // first missing key: extras copied before that key stay, later ones are absent, and the
        // broadcast is still sent.
        mSocket.on("onRedirectToPatientVisit", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                Log.d("peripheralssocket", "onRedirectToPatientVisit: ");
                Intent intent = new Intent("100112");
                intent.setPackage(TiaPerpheralApp.appContext.getPackageName());
                JSONObject json = null;
                try {
                    json = new JSONObject(String.valueOf(args[0]));
                    intent.putExtra("broadcast_id", json.getString("broadcast_id"));
                    intent.putExtra("patient_id", json.getString("patient_id"));
                    intent.putExtra("sender_display_name", json.getString("sender_display_name"));
                    intent.putExtra("mrn", json.getString("mrn"));
                    Log.d("peripheralssocket", "Share Screen :patient id :" + Session.getPatientId());
                    Log.d("peripheralssocket", "Share Screen : mrn : " + Session.getPatientName());
                } catch (JSONException e) {
                    e.printStackTrace();
                }


                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                TiaPerpheralApp.appContext.sendBroadcast(intent);
            }
        });
    }

    /**
     * Holds one listener at a time, and a later call replaces the earlier one. The cast throws
     * ClassCastException if the context does not implement WebRTCEventListeners.
     */
    public static void setOnWebRTCListeners(Context context) {
        Log.d("peripheralssocket", "setOnWebRTCListeners: ");
        webRTCEventListeners = ((WebRTCEventListeners) context);
    }

    /**
     * Every method has an empty default, so implementers override only the events they handle.
     * This class itself invokes only the ready, offer, answer, candidate and remote hang-up
     * callbacks.
     */
    public interface WebRTCEventListeners {
        default void onReadyResponseReceived(String response) {
        }

        default void onOfferResponseReceived(String response) {
        }

        default void onAnswerResponseReceived(String response) {
        }

        default void onCandidateResponseReceived(String response) {
        }

        default void onRemoteHangUpResponseReceived() {
        }

        default void onOnlineUserResponseReceived(String response) {
        }

        default void onCallFromWebAlreadyAccepted(String response) {
        }

        default void onShowStrokeImage(String strokeImage) {
        }

        default void onRemoveStrokeImage() {
        }
    }

    /**
     * Connects only when a socket exists and is not already connected, so repeated calls do not
     * start extra connection attempts.
     */
    public static void connect() {
        Log.d("peripheralssocket", "Socket: Start to Connect");

        if (mSocket != null) {
            Log.d("TiaMD ", "Socket: not null");
            if (!mSocket.connected()) {
                Log.d("TiaMD ", "Socket: not connected ");
                mSocket.connect();
            }
        }

    }

    /**
     * Does nothing when no socket has been built yet.
     */
    public static void disconnect() {
        Log.d("TiaMD ", "Socket: Start to Disconnect");
        if (mSocket != null) {
            mSocket.disconnect();
        }
    }

    /**
     * Returns false both when no socket exists and when it exists but is not connected.
     */
    public static boolean isConnected() {
        if (mSocket != null)
            return mSocket.connected();
        return false;
    }

    /**
     * Registers the stored user with the role "Technician". Boolean.valueOf turns the admin text
     * into a flag, so only "true" (any case) gives true and null or "1" gives false. Ack code
     * "100" means success, "200" blanks the session and sends the given activity back to
     * SplashActivity, and any other code does nothing.
     */
    public static void setUser(final Activity activity) {
        Log.d("peripheralssocket", "Socket: Calling set Caller " + Session.getUserId() + " getAdmin " + Session.getAdmin());
        mSocket.emit("setUser", (Session.getUserId()), "Technician", Boolean.valueOf(Session.getAdmin()), Session.getSessionId(), new Ack() {
            @Override
            public void call(Object... args) {
                try {
                    // A non-JSON ack or one without "code" throws JSONException, which is caught
                    // and logged, leaving the session as it was.
                    JSONObject jsonresponce = new JSONObject(args[0].toString());
                    if (jsonresponce.getString("code").contentEquals("100")) {
                        Log.d("peripheralssocket", "Socket:  setUser Success " + Session.getUserId());
                    } else if (jsonresponce.getString("code").contentEquals("200")) {
                        Session.setSessionId("");
                        Session.setUserId("");
                        Session.setDoctorId("");
                        Session.setUserName("");
                        Session.setUserLevel("");
                        Session.setAdmin("");
                        // A Toast must be shown from a thread with a Looper, so it is posted
                        // through runOnUiThread instead of being shown from the ack callback.
                        activity.runOnUiThread(() -> Toast.makeText(TiaPerpheralApp.appContext, "Your session has been expired. Please Login.", Toast.LENGTH_LONG).show());

                        Intent mainIntent = new Intent(activity, SplashActivity.class);
                        mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        activity.startActivity(mainIntent);
                        activity.finish();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });

    }

    /**
     * Same registration and ack handling as setUser(Activity), but with no toast, and navigation
     * goes through the application's current activity. This is the form the connect handler calls.
     */
    public static void setUser() {
        Log.d("peripheralssocket", "Socket: Calling setUser  getUserId " + Session.getUserId() + " getAdmin " + Session.getAdmin());
        mSocket.emit("setUser", (Session.getUserId()), "Technician", Boolean.valueOf(Session.getAdmin()), Session.getSessionId(), new Ack() {
            @Override
            public void call(Object... args) {
                try {
                    JSONObject jsonresponce = new JSONObject(args[0].toString());
                    if (jsonresponce.getString("code").contentEquals("100")) {
                        Log.d("TiaMD ", "Socket:  setUser Success " + Session.getUserId());
                    } else if (jsonresponce.getString("code").contentEquals("200")) {
                        Session.setSessionId("");
                        Session.setUserId("");
                        Session.setDoctorId("");
                        Session.setUserName("");
                        Session.setUserLevel("");
                        Session.setAdmin("");

                        Intent mainIntent = new Intent(TiaPerpheralApp.currentActivity, SplashActivity.class);
                        mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        TiaPerpheralApp.currentActivity.startActivity(mainIntent);
                        TiaPerpheralApp.currentActivity.finish();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });

    }

    /**
     * Sends the user id, searchString and lastUpdatedTime. The ack payload is decrypted, parsed as
     * PatientListResponse, merged into the app-wide patient list and announced with a broadcast.
     * When isScrolling is true the list is cleared first, so the response replaces it; when false,
     * the response is appended.
     */
    public static void fetchPatientList(String searchString, boolean isScrolling, String lastUpdatedTime) {
        if (mSocket != null) {
            mSocket.emit("patientsList", Session.getUserId(), searchString, lastUpdatedTime, new Ack() {
                @Override
                public void call(Object... args) {
                    Log.d("peripheralssocket", "call back: emergencyPatientsList ");
                    try {
                        Gson gson = new GsonBuilder().create();
                        PatientListResponse response = gson.fromJson(aesCrypt.decrypt(args[0].toString()), PatientListResponse.class);
                        // Clearing happens only after decryption and parsing succeed, so a bad
                        // payload never empties the list and sends no broadcast.
                        if (isScrolling) {
                            TiaPerpheralApp.getInstance().patientArrayList.clear();
                        }
                        TiaPerpheralApp.getInstance().insertToPatientList(response.getPatients());
                        Intent intent = new Intent("100000");
                        intent.setPackage(TiaPerpheralApp.appContext.getPackageName());
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        TiaPerpheralApp.appContext.sendBroadcast(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            });
        }
    }

    /**
     * Starts an emergency request with the stored user id, latitude, longitude and state code,
     * plus the encrypted text, target id and name. The ack's "emergencyid" becomes the session
     * emergency id that later call methods read. If the ack is not JSON or lacks that key, the
     * previous id stays.
     */
    public static void sendRapidEmergencyRequest(String text, String otherUserId, String fullName) {
        try {

            Log.d("peripheralssocket", "rapidEmergencyRequest UserId: " + Session.getUserId() + " Lat:" + Session.getLat() + " / Lng :" + Session.getLng() + " / messageText :" + aesCrypt.encrypt(text)
                    + " / StateCode :" + Session.getStateCode() + " / id :" + otherUserId + " / location :" + fullName);
            mSocket.emit("rapidEmergencyRequest", Session.getUserId(), Session.getLat(), Session.getLng(), aesCrypt.encrypt(text)
                    , Session.getStateCode(), otherUserId, fullName, new Ack() {
                        @Override
                        public void call(Object... args) {
                            Log.d("peripheralssocket", "rapidEmergencyRequest Response " + (String) args[0]);
                            try {
                                JSONObject result_json = new JSONObject(args[0].toString());
                                Session.setEmergencyId(result_json.getString("emergencyid"));

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Tells the server this side is ready, using the emergency, user and receiver ids from
     * Session. The callback flag is sent as the text "true" or "false". It must run after those
     * ids are stored, as the connectToDoctor ack does.
     */
    public static void sendReadyForCall() {
        Log.d("peripheralssocket", "sendReady for Call : " + Session.getEmergencyId() + " : " + Session.getUserId() + " : " + Session.getReceiverId());

        try {
            mSocket.emit("readyForCall", (Session.getEmergencyId()), Session.getUserId(), Session.getReceiverId(), String.valueOf(Session.getIsCallback()), new Ack() {
                @Override
                public void call(Object... args) {
                    Log.d("TiaMD ", "Socket: readyForCall ACK ");
                    Log.d("peripheralssocket", "Socket: readyForCall ACK " + (String) args[0]);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * The ack callback is empty, so the server's reply is ignored.
     */
    public static void updateCartLocation(String locationName) {
        try {
            mSocket.emit("updateCartLocation", Session.getUserId(), locationName, new Ack() {
                @Override
                public void call(Object... args) {
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Sends the local SDP answer. The second argument is always an empty string and the emergency
     * id comes last, which is a different order from sendOffer.
     */
    public static void sendAnswer(SessionDescription sessionDescription) {
        try {

            mSocket.emit("sendAnswer", (Session.getUserId()), "", sessionDescription.description, (Session.getEmergencyId()), new Ack() {
                @Override
                public void call(Object... args) {
                    Log.d("TiaMD ", "Socket: sendAnswer " + args[0].toString());
                }
            });

            Log.d("TiaMD ", "CALL_CONNECTED BroadCast send");

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the local SDP offer addressed by the session's emergency, user and receiver ids. No
     * ack is requested.
     */
    public static void sendOffer(SessionDescription sessionDescription) {
        try {
            Log.d("peripheralssocket", "sendOffer..... " + Session.getEmergencyId() + "/" + Session.getUserId() + "/" + Session.getReceiverId());
            mSocket.emit("sendOffer", (Session.getEmergencyId()), Session.getUserId(), Session.getReceiverId(), sessionDescription.description);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Packs the ICE candidate as JSON: label holds the m-line index, id the media id and candidate
     * the SDP line. It is emitted with an empty third argument.
     */
    public static void sendCandidate(final IceCandidate candidate) {
        Log.d("peripheralssocket", "Send candidate...." + (Session.getEmergencyId()));
        try {
            JSONObject json = new JSONObject();
            jsonPut(json, "label", (candidate.sdpMLineIndex));
            jsonPut(json, "id", candidate.sdpMid);
            jsonPut(json, "candidate", candidate.sdp);
            mSocket.emit("sendCandidate", (Session.getEmergencyId()), Session.getUserId(), "", json, new Ack() {
                @Override
                public void call(Object... args) {
                    Log.d("TiaMD ", "Socket: sendCandidate " + (String) args[0]);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Wraps the checked JSONException in an unchecked one so values can be put inline. In
     * sendCandidate the surrounding catch then logs it, and the emit is skipped.
     */
    private static void jsonPut(JSONObject json, String key, Object value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Builds the hang-up id from the emergency id. For example, "E42" with the callback flag set
     * becomes "E42_callback"; without the flag, "E42" is sent unchanged.
     */
    public static void sendRapidEmeregencyHangUp() {
        String emergencyId;
        if (Session.getIsCallback()) {
            emergencyId = Session.getEmergencyId() + "_callback";
        } else {
            emergencyId = Session.getEmergencyId();
        }
        Log.d("peripheralssocket", "rapidEmergencyHangUp " + emergencyId + " / " + Session.getUserId() + " / " + Session.getReceiverId());
        Log.d("TiaMD ", "Socket: Calling hangUp  To getPartnerId " + (Session.getReceiverId()) + " getEmergencyId " + Session.getEmergencyId());
        try {
            mSocket.emit("rapidEmergencyHangUp", emergencyId, Session.getUserId(), Session.getReceiverId(), new Ack() {
                @Override
                public void call(Object... args) {
                    Log.d("TiaMD ", "Socket: hangUp " + (String) args[0]);
                }
            });
            // Call state is cleared right after the emit, without waiting for the ack. During call
            // forwarding, the cart-call flag, calling flag and emergency id are left intact.
            if (!Session.getIsCallForwarding()) {
                Session.setIsCartCall(false);
                Session.setIsCalling(false);
                Session.setEmergencyId("");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Hang-up for calls from the mobile side. No suffix is added and no ack is requested, but the
     * same forwarding rule decides whether call state is cleared.
     */
    public static void sendHangUp() {
        Log.d("peripheralssocket", "socket check : callFromMobileHangup " + Session.getEmergencyId() + "/" + Session.getUserId() + "/" + Session.getReceiverId());
        try {
            mSocket.emit("callFromMobileHangup", (Session.getEmergencyId()), Session.getUserId(), Session.getReceiverId());
            if (!Session.getIsCallForwarding()) {
                Session.setIsCartCall(false);
                Session.setIsCalling(false);
                Session.setEmergencyId("");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only notifies the server and logs the ack. Session fields and the socket connection are left
     * as they are, unlike in the server-sent logout handler.
     */
    public static void socketLogout() {
        Log.d("peripheralssocket", "Logout");

        try {
            mSocket.emit("userLogout", new Ack() {
                @Override
                public void call(Object... args) {
                    Log.d("Logout", "Success");
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Emits the four values in the given order; the ack callback is empty.
     */
    public static void technicianLeaveRequest(String followUpId, String approverId, String approverName, String patiendId) {
        try {
            mSocket.emit("technicianLeaveRequest", followUpId, approverId, approverName, patiendId, new Ack() {
                @Override
                public void call(Object... args) {
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks the server to connect senderId to receiverId for a patient. The decrypted ack supplies
     * "reciever_id" and "broadcast_id", which become the session's receiver and emergency ids, and
     * the callback flag is reset to false.
     */
    public static void connectToDoctor(String senderId, String senderName, String receiverId, String patientId) {
        Log.d("peripheralssocket", "makeCallToUser : senderId " + senderId + " receiverId " + receiverId + " sender name " + senderName + " patientId " + patientId);
        try {
            mSocket.emit("makeCallToUser", senderId, receiverId, senderName, patientId, new Ack() {
                @Override
                public void call(Object... args) {
                    try {
                        JSONObject result_json = new JSONObject(aesCrypt.decrypt(args[0].toString()));
                        Session.setReceiverId(result_json.getString("reciever_id"));
                        Session.setIsCallback(false);
                        Session.setEmergencyId(result_json.getString("broadcast_id"));
                        Log.d("peripheralssocket", "makeCallToUser callBack: " + Session.getReceiverId() + " / Emergency Id :" + Session.getEmergencyId());
                        // Runs only after both ids are stored. Any decrypt or missing-key failure
                        // skips it entirely.
                        sendReadyForCall();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Both cached contact lists are cleared before decryption. A failed decrypt or parse therefore
     * leaves them empty and sends no broadcast. On success, the flat list and the group array are
     * stored and a broadcast follows.
     */
    public static void fetchContacts() {
        try {
            mSocket.emit("userGroupContacts", Session.getUserId(), new Ack() {
                @Override
                public void call(Object... args) {
                    try {
                        Gson gson = new GsonBuilder().create();
                        TiaPerpheralApp.getInstance().clearContactList();
                        TiaPerpheralApp.getInstance().clearContactCategoryList();
                        ContactResponse response = gson.fromJson(aesCrypt.decrypt(args[0].toString()), ContactResponse.class);
                        TiaPerpheralApp.getInstance().insertToContactList(response.getAllList());
                        TiaPerpheralApp.getInstance().insertToContactCategoryList(response.getGroup_array());
                        Intent intentBroadcast = new Intent("100003");
                        intentBroadcast.setPackage(TiaPerpheralApp.appContext.getPackageName());
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                            intentBroadcast.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        TiaPerpheralApp.appContext.sendBroadcast(intentBroadcast);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Decrypts the ack into a MissCallUser and attaches its user list as the "queued_list" extra
     * of an app-local broadcast. Any failure skips the broadcast.
     */
    public static void fetchScheduledCallList(String receiverId) {

        mSocket.emit("fetchScheduledCallList", (receiverId), new Ack() {
            @Override
            public void call(Object... args) {
                try {
                    MissCallUser missCallUser = new Gson().fromJson(aesCrypt.decrypt(args[0].toString()), new TypeToken<MissCallUser>() {
                    }.getType());
                    Intent intentBroadcast = new Intent("100113");
                    intentBroadcast.setPackage(TiaPerpheralApp.appContext.getPackageName());
                    intentBroadcast.putExtra("queued_list", missCallUser.getUserArrayList());
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                        intentBroadcast.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    TiaPerpheralApp.appContext.sendBroadcast(intentBroadcast);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }


    /**
     * Accepts an incoming call using the broadcast id and sender from the event. No ack is
     * requested.
     */
    public static void acceptCallFromMobile(CallEvent callEvent) {
        try {
            Log.d("peripheralssocket", "acceptCallFromMobile: " + callEvent.getBroadcastId() + " / " + Session.getUserId() + " / " + callEvent.getSender());
            mSocket.emit("acceptCallFromMobile", callEvent.getBroadcastId(), Session.getUserId(), callEvent.getSender());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts a cart call for a booking. The ack's "message" field becomes the emergency id, with
     * optString giving an empty string if it is absent. The receiverId passed to this method, not
     * anything in the ack, becomes the receiver id.
     */
    public static void connectToCart(String receiverId, String bookingId) {
        try {
            mSocket.emit("connectToCartWithBookingId", (Session.getUserId()), receiverId, Session.getUserName(), bookingId, new Ack() {
                @Override
                public void call(Object... args) {
                    try {

                        JSONObject result_json = new JSONObject(aesCrypt.decrypt(args[0].toString()));
                        Session.setIsCallback(false);
                        Session.setEmergencyId(result_json.optString("message"));
                        Session.setReceiverId(receiverId);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the OkHttpClient for the socket. With no stored certificate path it trusts the
     * platform's default CAs; otherwise it trusts only the single X.509 certificate read from a
     * downloaded file. Both branches use the default HTTPS hostname verifier. KeyManagement,
     * NoSuchAlgorithm and KeyStore exceptions that reach the outer catch make it return null.
     */
    private static OkHttpClient getUnsafeHttpClient() {
        try {
            OkHttpClient okHttpClient = null;
            if (TextUtils.isEmpty(Session.getCertificatePath())) {
                Log.d("TiaMD ", "CertificatePath: empty");
                SSLContext sc = null;
                try {
                    sc = SSLContext.getInstance("TLS");
                } catch (NoSuchAlgorithmException e) {
                    e.printStackTrace();
                }
                // Trust the platform's default CAs
                TrustManagerFactory defaultTrustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                defaultTrustManagerFactory.init((KeyStore) null);
                // The first trust manager is taken as the X509TrustManager and given to both the
                // SSLContext and OkHttp, so the two use the same trust decisions.
                X509TrustManager defaultTrustManager = (X509TrustManager) defaultTrustManagerFactory.getTrustManagers()[0];
                sc.init(null, new TrustManager[]{defaultTrustManager}, new SecureRandom());
                // Delegates to the default HTTPS hostname verifier, so host names are checked the
                // same way as for HttpsURLConnection.
                HostnameVerifier hostnameVerifier = new HostnameVerifier() {
                    @Override
                    public boolean verify(String hostname, SSLSession session) {
                        HostnameVerifier hv =
                                HttpsURLConnection.getDefaultHostnameVerifier();
                        return hv.verify(hostname, session);
                    }
                };
                okHttpClient = new OkHttpClient.Builder()
                        .hostnameVerifier(hostnameVerifier)
                        .sslSocketFactory(sc.getSocketFactory(), defaultTrustManager)
                        .build();
            } else {
                Log.d("TiaMD ", "CertificatePath:" + Session.getCertificatePath());
                // Only the file-name part of the stored path is used. For example,
                // "/certs/server.crt" yields "/server.crt", which is appended to a fixed subfolder
                // of the app's external Downloads directory.
                File dir = new File(TiaPerpheralApp.appContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "/TiaMD" + Session.getCertificatePath().substring(Session.getCertificatePath().lastIndexOf("/")));
                BufferedInputStream inputStream = null;
                try {
                    FileInputStream fileInputStream = new FileInputStream(dir);
                    inputStream = new BufferedInputStream(fileInputStream);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
                InputStream caInput = new BufferedInputStream(inputStream);
                Certificate ca = null;
                try {
                    CertificateFactory cf = CertificateFactory.getInstance("X.509");
                    // Reads one certificate from the file stream.
                    ca = cf.generateCertificate(caInput);

                } catch (CertificateException e) {
                    e.printStackTrace();
                }

// Create a KeyStore containing our trusted CAs
                String keyStoreType = KeyStore.getDefaultType();
                KeyStore keyStore = null;
                try {
                    // load(null, null) creates an empty store, which then holds only this
                    // certificate under the alias "ca".
                    keyStore = KeyStore.getInstance(keyStoreType);
                    try {
                        keyStore.load(null, null);

                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (NoSuchAlgorithmException e) {
                        e.printStackTrace();
                    } catch (CertificateException e) {
                        e.printStackTrace();
                    }
                    keyStore.setCertificateEntry("ca", ca);
                } catch (KeyStoreException e) {
                    e.printStackTrace();
                }

// Create a TrustManager that trusts the CAs in our KeyStore
                String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
                TrustManagerFactory tmf = null;
                SSLContext context = null;
                X509TrustManager caTrustManager = null;
                try {
                    tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
                    tmf.init(keyStore);
                    TrustManager[] trustManagers = tmf.getTrustManagers();
                    // The manager handed to OkHttp must be an X509TrustManager. Anything other
                    // than exactly one such manager throws IllegalStateException, which no catch
                    // block in this method handles.
                    if (trustManagers.length != 1 || !(trustManagers[0] instanceof X509TrustManager)) {
                        throw new IllegalStateException("Unexpected default trust managers:" + Arrays.toString(trustManagers));
                    }
                    caTrustManager = (X509TrustManager) trustManagers[0];
                    context = SSLContext.getInstance("SSL");
                    // The context is built from the same trust managers as caTrustManager, which
                    // is passed to OkHttp below, so both trust only the loaded certificate.
                    context.init(null, trustManagers, null);

                } catch (NoSuchAlgorithmException noSuchAlgorithmException) {
                } catch (KeyStoreException e) {
                    e.printStackTrace();
                }

                HostnameVerifier hostnameVerifier = new HostnameVerifier() {
                    @Override
                    public boolean verify(String hostname, SSLSession session) {
                        return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
                    }
                };
                okHttpClient = new OkHttpClient.Builder()
                        .hostnameVerifier(hostnameVerifier)
                        .sslSocketFactory(context.getSocketFactory(), caTrustManager)
                        .build();
            }

            // Returns the client built by whichever branch ran.
            return okHttpClient;
        } catch (KeyManagementException e) {
            e.printStackTrace();
            return null;
        } catch (NoSuchAlgorithmException | KeyStoreException e) {
            e.printStackTrace();
            return null;
        }
    }


}
