/*
 * Runs a one-to-one WebRTC video call screen. onCreate builds the renderers, a peer connection
 * client, a background handler thread and an audio manager. It then either accepts a pending
 * incoming call or sends an outgoing request over the socket. Socket signaling callbacks (ready,
 * offer, answer, candidate) are posted to the handler thread and fed into the static peer
 * connection client, whose own callbacks send the local SDP and ICE candidates back through the
 * socket. Local and remote video pass through two proxy sinks that point at the pip and fullscreen
 * renderers. disconnect tears all of this down, clears the Session call flags and finishes;
 * hang-up callbacks and broadcasts received between onStart and onStop can also trigger it.
 */
package com.britevan.oni.activities;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.britevan.oni.Connectors.SocketConnection;
import com.britevan.oni.R;
import com.britevan.oni.Sessions.Session;
import com.britevan.oni.WebRtcUtils.AppRTCAudioManager;
import com.britevan.oni.WebRtcUtils.PeerConnectionClient;
import com.britevan.oni.WebRtcUtils.SignalingParameters;
import com.britevan.oni.WebRtcUtils.UnhandledExceptionHandler;
import com.britevan.oni.app.TiaPerpheralApp;
import com.britevan.oni.fragments.CallFragment;
import com.britevan.oni.models.CallEvent;
import com.britevan.oni.utilities.Utils;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.Camera2Enumerator;
import org.webrtc.CameraEnumerator;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.Logging;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RendererCommon;
import org.webrtc.SessionDescription;
import org.webrtc.StatsReport;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoFrame;
import org.webrtc.VideoSink;

/**
 * Listens to three callback sets: peer connection events from PeerConnectionClient, signaling
 * events from SocketConnection, and call-control events from CallFragment.
 */
public class MeetingActivity extends BaseActivity implements PeerConnectionClient.PeerConnectionEvents, SocketConnection.WebRTCEventListeners, CallFragment.OnCallEvents{

    /**
     * Passed to requestPermissions with request code 1; its length is also the minimum result
     * count that onRequestPermissionsResult accepts as a grant.
     */
    private static final String[] MANDATORY_PERMISSIONS = {"android.permission.CAMERA", "android.permission.RECORD_AUDIO"};

    /**
     * Static, so the reference is not tied to one activity instance. setupPeerConnectionClient
     * creates it and disconnect sets it to null, and most callbacks check for null first, so
     * signaling that arrives after teardown is dropped.
     */
    public static PeerConnectionClient peerConnectionClient = null;

    /**
     * disconnect releases both and sets them to null; getRemoteRenderHeight returns 0 once
     * fullscreenRenderer is null.
     */
    private SurfaceViewRenderer pipRenderer,fullscreenRenderer;
    private GLSurfaceView glSurfaceView;
    private LinearLayout linearLayout;
    /**
     * Bound to the Looper of a dedicated HandlerThread created in startConnectionHandler. Posting
     * signaling work to it runs ready, offer, answer, candidate and local-description handling one
     * at a time, in arrival order.
     */
    private Handler handler;

    private CallEvent callEvent;
    public CallFragment callFragment;
    private ProgressDialog progressDialog;
    private Toolbar toolbar;
    private ImageView imgNavBack; //Back button

    /**
     * References
     */
    boolean isInitiator = false;
    /**
     * Keeps the peer connection's sink objects fixed while setSwappedFeeds retargets them and
     * disconnect detaches them from the renderers.
     */
    private final ProxyVideoSink remoteProxyRenderer = new ProxyVideoSink();
    private final ProxyVideoSink localProxyVideoSink = new ProxyVideoSink();
    /**
     * Holds only remoteProxyRenderer, added in initVideoRenderers, and is handed to
     * createPeerConnection as the remote sink list.
     */
    private final List<VideoSink> remoteSinks = new ArrayList<>();
    private RendererCommon.ScalingType scalingType;

    /**
     * RootEGLBase
     * */
    private EglBase rootEglBase;

    /**
     * Flags values
     * */
    private boolean localVideoEnabled = false;
    private boolean localAudioEnabled = true;
    private boolean remoteVideoEnabled;
    private boolean callControlFragmentVisible = true;
    private boolean activityRunning;


    private static final int LOCAL_X_CONNECTING = 0;
    private static final int LOCAL_Y_CONNECTING = 0;
    private static final int LOCAL_WIDTH_CONNECTING = 100;
    private static final int LOCAL_HEIGHT_CONNECTING = 100;
    // Local preview position and size when call is connected.
    private static final int LOCAL_X_CONNECTED = 70;
    private static final int LOCAL_Y_CONNECTED = 62;
    private static final int LOCAL_WIDTH_CONNECTED = 25;
    private static final int LOCAL_HEIGHT_CONNECTED = 25;
    // Remote video screen position
    private static final int REMOTE_X = 0;
    private static final int REMOTE_Y = 0;
    private static final int REMOTE_WIDTH = 100;
    private static final int REMOTE_HEIGHT = 100;

    // parameter
    private PeerConnectionClient.PeerConnectionParameters peerConnectionParameters;

    /**
     * Created and started in setupWebRTCAudio. disconnect stops it, and onSpeakerAudio changes its
     * default output device.
     */
    public AppRTCAudioManager audioManagerRTC;
    private int mediaCurrentVolume;
    /**
     * Wall-clock milliseconds captured when the audio manager is set up in onCreate, before the
     * call connects.
     */
    private long callStartedTimeMs = 0;
    private boolean isIceConnected = false;
    /**
     * isError and iceConnected gate the stats log in onPeerConnectionStatsReady; reportError sets
     * isError once so a later error report does nothing.
     */
    private boolean iceConnected, isError;

    /**
     * Milliseconds between stats reports, passed to enableStatsEvents when ICE connects, so
     * reports arrive about once a second.
     */
    private static final int STAT_CALLBACK_PERIOD = 1000;

    /**
     * Replaced with a new instance by registerReceiver on every onStart and unregistered in
     * onStop.
     */
    private BroadcastReceiver mReceiver;

    /**
     * Life cycle functions
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the display on for as long as this window is visible during the call.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_meeting);
        // Registers the activity as the socket's WebRTC listener before setup continues, so
        // signaling that arrives during the rest of onCreate reaches the callbacks below.
        SocketConnection.setOnWebRTCListeners(this);

        /**
         * Initialize Views
         * */
        isInitiator = getIntent().getBooleanExtra("isInitiater",false);
        setToolBar(getResources().getString(R.string.connecting_to_caller));
        setNavigationDrawer();
        // Must run before initVideoRenderers, which initializes the renderer views this method
        // looks up.
        initControls();

        /**
         * Initialize Video Renderers
         * */
        initVideoRenderers();


        /**
         * Initialize PeerConnection factory
         * */
        setupPeerConnectionClient();

        /**
         * Initialize Handler
         * */
        startConnectionHandler();

        /**
         * Initialize Audio manager
         * */
        setupWebRTCAudio();

        /**
         * Initialize Socket connection
         * */

        if (!SocketConnection.isConnected())
            SocketConnection.connect();

        // Check for mandatory permissions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Permissions are checked here only after the renderers, client and audio manager
            // exist; call setup continues without waiting for the user's answer.
            int audio = ContextCompat.checkSelfPermission(this, "android.permission.RECORD_AUDIO");
            int camera = ContextCompat.checkSelfPermission(this, "android.permission.CAMERA");
            // Either permission missing triggers a request. Request code 1 is matched in
            // onRequestPermissionsResult.
            if (audio != PackageManager.PERMISSION_GRANTED || camera != PackageManager.PERMISSION_GRANTED) {
                // Whether the user grants or denies is handled asynchronously in
                // onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, MANDATORY_PERMISSIONS, 1);
            }
        }
        Utils.cancelAllNotifications();
        // disconnect and the hang-up callbacks clear this flag again.
        Session.setIsCalling(true);

        // Replaces the process-wide handler for uncaught exceptions on every thread with one bound
        // to this activity.
        Thread.setDefaultUncaughtExceptionHandler(new UnhandledExceptionHandler(this));
        callEvent = TiaPerpheralApp.getInstance().getCallEvent();
        // Incoming call: it is accepted over the socket and the peer connection is created at
        // once, so the remote offer can be applied in onOfferResponseReceived. An initiator waits
        // for onReadyResponseReceived before creating its connection.
        if (!isInitiator && callEvent != null) {
            SocketConnection.acceptCallFromMobile(callEvent);
            prepareSignalingParameters();
        }

        /**
         * Outgoing call: rapid emergency request or call to a doctor
         */
        if(isInitiator) {
            // Emergency request when the callFromEmergency extra is true; missing message,
            // patientId or location extras become empty strings. Otherwise the call goes to the
            // doctorId extra, and patientId defaults to "0" when it is missing or empty.
            if(getIntent().hasExtra("callFromEmergency") && getIntent().getBooleanExtra("callFromEmergency",false)) {
                SocketConnection.sendRapidEmergencyRequest(getIntent().hasExtra("message") ? getIntent().getStringExtra("message") : "" ,
                        getIntent().hasExtra("patientId") ? getIntent().getStringExtra("patientId") : "",
                                getIntent().hasExtra("location") ? getIntent().getStringExtra("location") : ""
                       );
                toolbar.setBackgroundColor(getResources().getColor(R.color.purple_dark));
            }
            else
                SocketConnection.connectToDoctor(Session.getUserId(),Session.getUserName(),getIntent().getStringExtra("doctorId") ,!TextUtils.isEmpty(getIntent().getStringExtra("patientId")) ? getIntent().getStringExtra("patientId") : "0");
        }
    }

    /**
     * Empty on purpose, so the back key cannot leave the call; only the hang-up paths end it.
     */
    @Override
    public void onBackPressed() {
    }

    /**
     * Socket Events callbacks
     * */
    @Override
    public void onReadyResponseReceived(String message){

        // Initiator side: builds the peer connection and creates the offer on the handler thread,
        // and onLocalDescription then sends it as an offer. Returns early if disconnect has
        // already cleared the client.
        handler.post(() -> {
            if (peerConnectionClient == null) {
                return;
            }
            prepareSignalingParameters();
            peerConnectionClient.createOffer();
        });
    }

    @Override
    public void onAnswerResponseReceived(String sdp){
        // Applies the remote answer to the offer this side sent.
        handler.post(() -> {
            Log.e("PCRTCClient", "onAnswerResponseReceived");
            if (peerConnectionClient == null) {
                return;
            }
            SessionDescription sessionDescription = new SessionDescription(SessionDescription.Type.ANSWER, sdp);
            peerConnectionClient.setRemoteDescription(sessionDescription);
        });
    }

    @Override
    public void onOfferResponseReceived(String sdp){
        // Applies a remote offer; the client's onRemoteDescription callback below then creates the
        // answer.
        handler.post(() -> {
            Log.e("PCRTCClient", "onOfferResponseReceived");
            if (peerConnectionClient == null) {
                return;
            }
            SessionDescription sessionDescription = new SessionDescription(SessionDescription.Type.OFFER, sdp);
            peerConnectionClient.setRemoteDescription(sessionDescription);
        });
    }

    @Override
    public void onRemoteHangUpResponseReceived(){
        // Runs on the UI thread because it shows a toast and releases views. Passing false to
        // disconnect also sends a hang-up to the server through hangUp.
        runOnUiThread(()->{
            showToast(getResources().getString(R.string.call_ended_by_participant));
            Session.setIsCalling(false);
            Session.setIsNormalCallFromWeb(false);
            Session.setIsCallForwarding(false);
            Session.setIsCartCall(false);
            Session.setCallDropped(false);
            disconnect(false);
        });
    }

    @Override
    public void onCandidateResponseReceived(String data){
        // A null client means the call was already torn down, so the candidate is ignored.
        handler.post(() -> {
            if (peerConnectionClient == null) {
                return;
            }
            try {
                JSONObject result_json = new JSONObject(data);
                // Expects string fields id, label and candidate; label is parsed into the integer
                // m-line index. For example {"id":"audio","label":"0","candidate":"..."} gives
                // sdpMid "audio" and index 0.
                IceCandidate iceCandidate = new IceCandidate(result_json.getString("id"), Integer.valueOf(result_json.getString("label")), result_json.getString("candidate"));
                peerConnectionClient.addRemoteIceCandidate(iceCandidate);
            } catch (JSONException e) {
                // A payload that fails to parse as JSON is printed and the candidate is dropped.
                e.printStackTrace();
            }
        });
    }

    /**
     * Builds an ICE server list with a single entry from the Session's TURN URL, user name and
     * password, then creates the peer connection with it.
     */
    private void prepareSignalingParameters() {
        LinkedList<PeerConnection.IceServer> iceServers = new LinkedList<>();
        iceServers.add(new PeerConnection.IceServer(Session.getTurnUrl(), Session.getTurnUName(), Session.getTurnPass()));
        SignalingParameters signalingParameters = new SignalingParameters(iceServers, false,null,null);
        createPeerConnection(signalingParameters);
    }

    /**
     * Helper Methods
     */
    private void createPeerConnection(SignalingParameters signalingParameters) {
        VideoCapturer videoCapturer = null;
        // The capturer stays null when the parameters disable video, so no camera is opened.
        if (peerConnectionParameters.videoCallEnabled) {
            videoCapturer = createVideoCapturer();
        }
        peerConnectionClient.createPeerConnection(localProxyVideoSink,remoteSinks,videoCapturer,signalingParameters);
    }

    private VideoCapturer createVideoCapturer() {
        return createCameraCapturer(new Camera2Enumerator(this));
    }

    /**
     * Prefers the first front-facing camera that yields a capturer, then the first other camera
     * that does. Returns null if none does; with an empty device list, both loops are skipped.
     */
    private VideoCapturer createCameraCapturer(CameraEnumerator enumerator) {
        final String[] deviceNames = enumerator.getDeviceNames();

        Logging.d("tiamdmobile", "Looking for front facing cameras.");
        for (String deviceName : deviceNames) {
            if (enumerator.isFrontFacing(deviceName)) {
                Logging.d("tiamdmobile", "Creating front facing camera capturer.");
                VideoCapturer videoCapture = enumerator.createCapturer(deviceName, null);

                if (videoCapture != null) {
                    return videoCapture;
                }
            }
        }

        Logging.d("tiamdmobile", "Looking for other cameras.");
        for (String deviceName : deviceNames) {
            if (!enumerator.isFrontFacing(deviceName)) {
                Logging.d("tiamdmobile", "Creating other camera capturer.");
                VideoCapturer videoCapture = enumerator.createCapturer(deviceName, null);

                if (videoCapture != null) {
                    return videoCapture;
                }
            }
        }

        return null;
    }

    /**
     * AppRTCAudioManager functionalities
     * */
    private void setupWebRTCAudio() {
        // Taken just before the audio manager is created.
        callStartedTimeMs = System.currentTimeMillis();
        audioManagerRTC = AppRTCAudioManager.create(getApplicationContext());
        // Start AppRTCAudioManager.
        audioManagerRTC.start(new AppRTCAudioManager.AudioManagerEvents() {
            @Override
            public void onAudioDeviceChanged(
                    AppRTCAudioManager.AudioDevice audioDevice, Set<AppRTCAudioManager.AudioDevice> availableAudioDevices) {
                onAudioManagerDevicesChanged(audioDevice, availableAudioDevices);
            }
        });
    }

    /**
     * Starts audioManagerRTC again with the same logging callback; the manager must already exist
     * from setupWebRTCAudio.
     */
    public void startAudioManager(){

        audioManagerRTC.start(new AppRTCAudioManager.AudioManagerEvents() {
            @Override
            public void onAudioDeviceChanged(
                    AppRTCAudioManager.AudioDevice audioDevice, Set<AppRTCAudioManager.AudioDevice> availableAudioDevices) {
                onAudioManagerDevicesChanged(audioDevice, availableAudioDevices);
            }
        });
    }

    private void onAudioManagerDevicesChanged(
            final AppRTCAudioManager.AudioDevice device, final Set<AppRTCAudioManager.AudioDevice> availableDevices) {
        Log.d("", "onAudioManagerDevicesChanged: " + availableDevices
                + ", "
                + "selected: " + device);
    }

    private void startConnectionHandler(){
        // The thread is started before its Looper is taken; getLooper blocks until the thread has
        // prepared one.
        HandlerThread handlerThread = new HandlerThread("tiamdmobile");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
    }

    private void setupPeerConnectionClient(){
        PeerConnectionClient.DataChannelParameters dataChannelParameters = null;
        // Parameters are positional; VP8 and OPUS name the video and audio codecs, and no data
        // channel parameters are given.
        peerConnectionParameters = new PeerConnectionClient.PeerConnectionParameters(true, false, false, 0, 0, 0, 0, "VP8", true, false, 0, "OPUS", false, false, false, false, false, false, false, false, false,false, dataChannelParameters);

        // Needs rootEglBase, so onCreate calls initVideoRenderers before this method.
        peerConnectionClient = new PeerConnectionClient(
                this.getApplicationContext(), rootEglBase,
                peerConnectionParameters, this);

        PeerConnectionFactory.Options options = new PeerConnectionFactory.Options();
        // The client is constructed first, then its factory is created with default options.
        peerConnectionClient.createPeerConnectionFactory(options);
    }

    private void initControls() {
        pipRenderer = findViewById(R.id.pip_video_view);
        fullscreenRenderer = findViewById(R.id.fullscreen_video_view);
        toolbar = findViewById(R.id.toolbar);
        linearLayout = findViewById(R.id.linearLayout);
        // The layout starts hidden.
        linearLayout.setVisibility(View.GONE);

        Intent intent = getIntent();

        callFragment = new CallFragment();
        // The fragment receives the activity's own intent extras as its arguments.
        callFragment.setArguments(intent.getExtras());
        // Added to the back stack under the tag "Call Screen".
        replaceFragment(R.id.call_fragment_container,callFragment,"Call Screen",true);
    }

    /**
     * Replaces whatever fragment is in the container, optionally recording the transaction on the
     * back stack under the same tag; commit schedules the change rather than applying it
     * immediately.
     */
    @Override
    public void replaceFragment(int container, Fragment selectedFragment, String tag, boolean isAddToBackStack) {

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(container, selectedFragment, tag);
        if (isAddToBackStack) {
            fragmentTransaction.addToBackStack(tag);
        }
        fragmentTransaction.commit();
    }

    private void initVideoRenderers(){
        // The remote proxy is registered before any peer connection exists, so the connection is
        // created with a sink path for remote frames.
        remoteSinks.add(remoteProxyRenderer);
        rootEglBase = EglBase.create();
        // Both renderers share one EGL context from rootEglBase, which disconnect releases only
        // after the renderers.
        pipRenderer.init(rootEglBase.getEglBaseContext(), null);
        pipRenderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
        fullscreenRenderer.init(rootEglBase.getEglBaseContext(), null);
        fullscreenRenderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
        // Draws the pip surface as a media overlay above the fullscreen surface.
        pipRenderer.setZOrderMediaOverlay(true);
        pipRenderer.setEnableHardwareScaler(true);
        fullscreenRenderer.setEnableHardwareScaler(true);
        // Local feed in the pip, remote feed in fullscreen.
        setSwappedFeeds(false /* isSwappedFeeds */);

    }

    /**
     * The renderer that shows the local feed is mirrored. With false, local goes to the pip
     * (mirrored) and remote to fullscreen (not mirrored); true reverses both.
     */
    private void setSwappedFeeds(boolean isSwappedFeeds) {
        localProxyVideoSink.setTarget(isSwappedFeeds ? fullscreenRenderer : pipRenderer);
        remoteProxyRenderer.setTarget(isSwappedFeeds ? pipRenderer : fullscreenRenderer);
        fullscreenRenderer.setMirror(isSwappedFeeds);
        pipRenderer.setMirror(!isSwappedFeeds);
    }

    /**
     * Registering broadcast receivers and unregistering them
     * */
    private void registerReceiver() {
        // Registered in onStart and unregistered in onStop. A new receiver instance replaces
        // mReceiver on each registration.
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                Log.d("TiaMD ", "socket check : Broadcast Received " + action);
                // The callaccepted, calldroppedbyuser, remotehangup and 100007 branches end the
                // call with disconnect(true), which skips the server hang-up; the 100002, 100005
                // and 100111 branches only show a toast.
                switch (action) {
                    case "com.britevan.rapidresponzcph.Services.callaccepted": {
                        Toast.makeText(MeetingActivity.this, intent.getStringExtra("message"), Toast.LENGTH_SHORT).show();
                        // The toast text comes from the broadcast's message extra.
                        disconnect(true);
                        break;
                    }

                    case "com.britevan.rapidresponzcph.Services.calldroppedbyuser": {
                        Toast.makeText(MeetingActivity.this, getString(R.string.call_dropped_by_caller), Toast.LENGTH_SHORT).show();
                        disconnect(true);
                        break;
                    }
                    case "100002": {
                        Toast.makeText(MeetingActivity.this, getResources().getString(R.string.cart_not_available_message), Toast.LENGTH_LONG).show();
                        break;
                    }
                    case "100005": {
                        Toast.makeText(MeetingActivity.this, getResources().getString(R.string.cart_out_of_focus_message), Toast.LENGTH_LONG).show();
                        break;
                    }
                    case "100007":{
                        Toast.makeText(MeetingActivity.this,intent.getStringExtra("message"),Toast.LENGTH_LONG).show();
                        // Forwarding is cleared before disconnect, which clears it again with the
                        // other Session flags.
                        Session.setIsCallForwarding(false);
                        disconnect(true);
                        break;
                    }

                    case "com.britevan.rapidresponzcph.Services.remotehangup": {
                        Toast.makeText(MeetingActivity.this, getString(R.string.call_ended_by_participant), Toast.LENGTH_SHORT).show();
                        Session.setIsCalling(false);
                        Session.setIsNormalCallFromWeb(false);
                        Session.setIsCallForwarding(false);
                        disconnect(true);
                        break;
                    }
                    case "100111": {
                        // The toast is shown only when the broadcast carries a message extra.
                        if (intent.hasExtra("message")) {
                            Toast.makeText(MeetingActivity.this, intent.getStringExtra("message"), Toast.LENGTH_SHORT).show();
                        }
                        break;
                    }
                    default:
                        break;
                }
            }
        };

        // The newmessage and notificationwebhangup actions are registered here but fall through to
        // the default branch above.
        IntentFilter intentFilter = new IntentFilter("com.britevan.rapidresponzcph.Services.newmessage");
        intentFilter.addAction("100002");
        intentFilter.addAction("com.britevan.rapidresponzcph.Services.callaccepted");
        intentFilter.addAction("com.britevan.rapidresponzcph.Services.calldroppedbyuser");
        intentFilter.addAction("100111");
        intentFilter.addAction("100007");
        intentFilter.addAction("100005");
        intentFilter.addAction("com.britevan.rapidresponzcph.Services.remotehangup");
        intentFilter.addAction("com.britevan.rapidresponzcph.Services.notificationwebhangup");
        // On API 33 and above, the receiver is registered as not exported, so only broadcasts from
        // this app reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(mReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(mReceiver, intentFilter);
    }

    /**
     * Clears the emergency id and call flag, cancels all of the app's notifications, then
     * disconnects without sending a hang-up.
     */
    private void rejectCall() {
        Session.setEmergencyId("");
        Session.setIsCalling(false);
        NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
        disconnect(true);
    }

    private void onAudioManagerChangedState() {
    }

    /**
     * Resource cleanup
     */
    private void disconnect(boolean isRemoteHangup) {
        // Ordered teardown: the proxies drop their targets first so no frame reaches a renderer
        // being released, and the renderers are released before the shared EGL base. Null checks
        // skip the renderer, EGL and client releases on a repeated call.
        Log.d("peripheralssocket", "Disconnect ..");
        remoteProxyRenderer.setTarget(null);
        localProxyVideoSink.setTarget(null);

        if (pipRenderer != null) {
            pipRenderer.release();
            pipRenderer = null;
        }
        if (fullscreenRenderer != null) {
            fullscreenRenderer.release();
            fullscreenRenderer = null;
        }

        Log.d("peripheralssocket", "Audio Disconnect ..");
        // Stopped on every call, with no null or state check.
        audioManagerRTC.stop();
        if (rootEglBase != null) {
            rootEglBase.release();
            rootEglBase = null;
        }
        if (peerConnectionClient != null) {
            // Passes the hang-up flag to the client before the static reference is cleared.
            peerConnectionClient.close(isRemoteHangup);
            peerConnectionClient = null;
        }
        // hangUp runs before the Session flags below are cleared because it reads isCallFromRC,
        // isCallFromWebRR and isCallToDoctor.
        if (!isRemoteHangup)
            hangUp();
        Session.setIsCalling(false);
        Session.setIsNormalCallFromWeb(false);
        Session.setIsCallForwarding(false);
        Session.setIsIceConnected(false);
        Session.setIsEmergencyFromMobile(false);
        Session.setCallDropped(false);
        Session.setPatientName("");
        Session.setReceiverId("");
        Session.setEmergencyId("");
        Session.setCallFromRC(false);
        Session.setCallFromWebRR(false);
        Session.setCallToDoctor(false);

        if (isInitiator) finish();
        else finish();
        isInitiator = false;
        Log.d("peripheralssocket", "finish: ");
    }

    /**
     * Call Events Callbacks
     * */
    @Override
    public void onCallHangUp(){

        // Local hang-up: disconnect(false) sends the server hang-up, then the toolbar shows
        // "disconnected" and the call timer is removed.
        runOnUiThread(()->{
            disconnect(false);
            setToolBar(getResources().getString(R.string.call_disconnected));
            callFragment.removeTimer();
        });

    }

    /**
     * Sends Hangup Request to the server
     * */
    private void hangUp(){
        // RC calls get the rapid emergency hang-up, web rapid-response or doctor calls get the
        // plain hang-up, and with none of the three flags set nothing is sent.
        if(Session.isCallFromRC()){
            SocketConnection.sendRapidEmeregencyHangUp();
        }
        else if(Session.isCallFromWebRR() || Session.isCallToDoctor()){
            SocketConnection.sendHangUp();
        }
    }

    @Override
    public void onCameraSwitch(){
        if(peerConnectionClient != null){
            peerConnectionClient.switchCamera();
        }
    }

    @Override
    public void onEnableVideo(boolean isVideoEnabled){
        Log.d("peripheralssocket", "onEnableVideo: camera :"+isVideoEnabled  + " :peerConnectionClient "+peerConnectionClient);
        if(peerConnectionClient != null){
            peerConnectionClient.setVideoEnabled(isVideoEnabled);
            // The pip renderer holds the local feed, so it is hidden while local video is off.
            pipRenderer.setVisibility(isVideoEnabled ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onEnableAudio(boolean isAudioEnabled){
        if(peerConnectionClient != null){
            // Muting is done by removing the local audio track and unmuting by adding it back.
            peerConnectionClient.addRemoveAudioTrack(isAudioEnabled);
        }
    }

    @Override
    public void onSpeakerAudio(boolean isSpeakerEnabled){
        // true routes audio to the speakerphone and false to the earpiece.
        audioManagerRTC.setDefaultAudioDevice(isSpeakerEnabled ? AppRTCAudioManager.AudioDevice.SPEAKER_PHONE : AppRTCAudioManager.AudioDevice.EARPIECE);
    }

    @Override
    public void onInterVentionCall() {
        Toast.makeText(this, getString(R.string.feature_not_available), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onVideoScalingSwitch(RendererCommon.ScalingType scalingType) {
        // The value is only stored; the renderers keep the SCALE_ASPECT_FIT set in
        // initVideoRenderers.
        this.scalingType = scalingType;
        Log.d("tiamdmobile", " onVideoScalingSwitch"+fullscreenRenderer.getMeasuredHeight());
    }



    @Override
    public void onCaptureFormatChange(int width, int height, int framerate) {
        Log.d("tiamdmobile", " onCaptureFormatChange"+fullscreenRenderer.getMeasuredHeight());
        if (peerConnectionClient != null) {
            // Forwards the requested capture width, height and frame rate to the client.
            peerConnectionClient.changeCaptureFormat(width, height, framerate);
        }
    }

    @Override
    public void onReleaseVideo() {
        // Clears these call flags, then disconnects without sending a server hang-up.
        Session.setIsNormalCallFromWeb(false);
        Session.setIsCallForwarding(false);
        Session.setIsCartCall(false);
        Session.setCallDropped(false);
        disconnect(true);


    }

    /**
     * Session Descriptions
     * */
    @Override
    public void onRemoteDescription(SessionDescription sdp){
        // Answers any remote description by calling createAnswer on the handler thread; the
        // resulting local description comes back through onLocalDescription.
        handler.post(() -> {
            if (peerConnectionClient == null) {
                Log.e("tiamdmobile", "Received remote SDP for non-initilized peer connection.");
                return;
            }
            Log.d("tiamdmobile", "PeerConnectionClient remote sdp type before createAnswer"+sdp.type);

            peerConnectionClient.createAnswer();
        });
    }

    @Override
    public void onLocalDescription(SessionDescription sdp){
        Log.d("peripheralssocket", "On Local Description Before");
        handler.post(() -> {
            Log.d("PCRTCClient", "On Local Description");
            if (peerConnectionClient == null) {
                return;
            }
            // A non-initiator sends an answer unless the client is doing an ICE restart; every
            // other case sends an offer. For example, isInitiator false with isIceRestart false
            // sends an answer, and isInitiator false with isIceRestart true sends an offer.
            if (!isInitiator && !peerConnectionClient.isIceRestart) {
                Log.d("PCRTCClient", "Send Answer....");
                SocketConnection.sendAnswer(sdp);

            } else {
                Log.d("PCRTCClient", "Send Offer...." + sdp.type+"description: "+sdp.description);
                SocketConnection.sendOffer(sdp);
            }
        });
    }

    /**
     * Candidates
     * */

    @Override
    public void onIceCandidate(final IceCandidate candidate){
        handler.post(() -> {
            // Each local candidate goes out over the socket in the order it was posted to the
            // handler thread.
            SocketConnection.sendCandidate(candidate);
        });
    }

    @Override
    public void onIceCandidatesRemoved(final IceCandidate[] candidates) {
    }

    /**
     * Peer connection events
     *
     * */

    @Override
    public void onIceConnected(){
        Log.d("peripheralssocket", "On IceConneted...");
        // The connected-state UI work runs on the main thread; stats start, feeds return to the
        // unswapped layout and the call timer begins.
        runOnUiThread(()->{
            if (peerConnectionClient == null) {
                return;
            }

            peerConnectionClient.enableStatsEvents(true, STAT_CALLBACK_PERIOD);
            setSwappedFeeds(false);
            callFragment.updateTimer();
            setToolBar(getResources().getString(R.string.call_connected));
            callFragment.updateBg();
            Log.d("peripheralssocket", "view Updatedddd...");
            pipRenderer.setVisibility(View.VISIBLE);
            // The call screen shows "connected" and, for cart calls, turns video and microphone on.
            Intent iceConnectedBroadcast = new Intent("com.britevan.rapidresponzcph.Services.iceconnected");
            // setPackage limits delivery to receivers in this app.
            iceConnectedBroadcast.setPackage(getPackageName());
            sendBroadcast(iceConnectedBroadcast);
        });
    }

    @Override
    public void onIceDisconnected(){
        Log.d("peripheralssocket", "On IceDisConneted....");
        // Sent through the application context, and flagged as a foreground broadcast from API 16
        // onward so it is delivered promptly.
        Intent iceDisconnectedBroadcast = new Intent("com.britevan.rapidresponzcph.Services.icedisconnected");
        iceDisconnectedBroadcast.setPackage(TiaPerpheralApp.appContext.getPackageName());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            iceDisconnectedBroadcast.addFlags(Intent.FLAG_RECEIVER_FOREGROUND);
        }
        TiaPerpheralApp.appContext.sendBroadcast(iceDisconnectedBroadcast);

        // Only the toolbar and timer change; the call itself is not torn down here.
        runOnUiThread(() -> {
            setToolBar(getResources().getString(R.string.call_disconnected));
            callFragment.removeTimer();
        });
    }

    @Override
    public void onPeerConnectionClosed(boolean isRemoteHangup){

    }

    @Override
    public void onIceFailed(){
        Log.d("peripheralssocket", "Ice Failed....");
        // Teardown is queued to the UI thread while finish is called right away on the current
        // thread.
        runOnUiThread(() -> {
            disconnect(true);
        });
        finish();
    }

    @Override
    public void onIceChecking() {
        Log.d("peripheralssocket", "Ice Checking....");
        // Shows the connecting title while ICE checks run.
        runOnUiThread(()->setToolBar(getResources().getString(R.string.call_connectingg)));
    }


    @Override
    public void onPeerConnectionStatsReady(final StatsReport[] reports) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Reports are logged only when no error has been reported and iceConnected is
                // true.
                if (!isError && iceConnected) {
                    Log.d("TiaMD ", "Peer Connection Stats Ready " + reports);
                }
            }
        });
    }

    @Override
    public void onPeerConnectionError(String description){
    }

    @Override
    public VideoCapturer onReNegotiation() {
        // Supplies a new capturer chosen the same front-camera-first way as the first one.
        return createVideoCapturer();
    }



    /**
     * PERMISSIONS
     * */
    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        // grantResults follows MANDATORY_PERMISSIONS order, so index 0 is CAMERA and 1 is
        // RECORD_AUDIO. An empty array, as for an interrupted request, counts as denial and closes
        // the activity.
        if (requestCode != 1) {
            return;
        }
        // For example, grantResults {GRANTED, DENIED} fails the index 1 check, so the activity
        // finishes with RESULT_CANCELED; when both are granted nothing happens.
        if (grantResults.length < MANDATORY_PERMISSIONS.length || grantResults[0] != PackageManager.PERMISSION_GRANTED
                || grantResults[1] != PackageManager.PERMISSION_GRANTED) {
            Log.d("peripheralssocket", "permissionssss: ");
            setResult(Activity.RESULT_CANCELED);
            finish();
        }
    }

    /**
     * Peer Connection Errors
     * */

    // Log |errorMessage| and exit.
    private void reportError(final String description) {
        // Runs on the UI thread, and the isError check makes only the first report act.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isError) {
                    isError = true;
                    disconnectWithErrorMessage(description);
                }
            }
        });
    }

    private void disconnectWithErrorMessage(final String errorMessage) {
        // After onPause, when activityRunning is false, the error disconnects without a server
        // hang-up; while running, it is only logged.
        if (!activityRunning) {
            Log.e("TiaMD ", "Critical error: " + errorMessage);
            disconnect(true);
        } else {
            Log.e("TiaMD ", errorMessage);
        }
    }

    @Override
    public int getRemoteRenderHeight() {
        // Height in pixels; 0 before layout and after disconnect has cleared the renderer.
        if (fullscreenRenderer != null)
            return fullscreenRenderer.getHeight();
        else
            return 0;
    }

    /**
     * Both methods are synchronized, so a frame delivered from a WebRTC thread cannot interleave
     * with a target change from the UI thread; frames are dropped while the target is null.
     */
    private static class ProxyVideoSink implements VideoSink {
        private VideoSink target;

        @Override
        synchronized public void onFrame(VideoFrame frame) {
            if (target == null) {
                return;
            }

            target.onFrame(frame);
        }

        synchronized public void setTarget(VideoSink target) {
            this.target = target;
        }
    }

    /**
     * Activity life cycle
     * */
    @Override
    public void onPause() {
        Log.d("", "onPause: ");
        super.onPause();
        // Read by disconnectWithErrorMessage to decide whether an error ends the call.
        activityRunning = false;
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.d("TEST", "onStart: ");
        // A fresh receiver is registered on each start, matching the unregister in onStop.
        registerReceiver();
        // Restarts the camera capture that onStop stopped.
        if (peerConnectionClient != null)
            peerConnectionClient.startVideoSource();
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d("peripheralssocket", "onStop: ");
        try {
            // Unregistering a receiver that is not registered throws IllegalArgumentException,
            // which is caught and printed.
            unregisterReceiver(mReceiver);
            Log.d("peripheralssocket", "onDestroy : unregisterReceiver");
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }

        // Stops camera capture while the screen is not visible; onStart restarts it.
        if (peerConnectionClient != null)
            peerConnectionClient.stopVideoSource();

    }



}
