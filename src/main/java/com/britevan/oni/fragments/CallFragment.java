/*
 * Shows the in-call control panel. The video, mic and speaker buttons each flip a local flag, swap
 * their icon and pass the new state to the host activity through OnCallEvents. The hang-up and
 * intervention buttons only call the host. A BroadcastReceiver, registered in onResume and removed
 * in onPause, listens for ICE connect and disconnect actions. On connect it shows the connected
 * status, starts a once-a-second call timer and clears the connecting background; on disconnect it
 * stores the elapsed time and stops the timer. The host can also drive the timer and status text
 * directly through the public methods.
 */
package com.britevan.oni.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;

import com.britevan.oni.R;
import com.britevan.oni.Sessions.Session;
import com.britevan.oni.constants.WebRTCConstants;
import com.britevan.oni.utilities.OnSingleClickListener;

import org.webrtc.RendererCommon;

/**
 * Fragment for in-call control.
 */
public class CallFragment extends Fragment {

    public static final int CAMERA_RESET = 8;

    private View controlView;

    public TextView textStatus;
    /**
     * Set in onAttach by casting the host activity, so every button handler and the timer tick
     * depend on the host implementing OnCallEvents.
     */
    private OnCallEvents callEvents;
    private RendererCommon.ScalingType scalingType;
    private boolean videoEnabled = true;
    private boolean audioEnabled = true;
    private boolean speakerEnabled = true;
    private ImageButton disconnectButton;
    private ImageButton enableVideoButton;
    private ImageButton enableAudioButton;
    private ImageButton enableSpeakerButton;
    private ImageButton interventionCallButton;
    private LinearLayout layoutCallControls;
    private LinearLayout layoutCallTimer;
    private CoordinatorLayout parentLayout;
    private ImageView callConnecting;
    private RelativeLayout touchControlView;
    private TextView contactView;

    private boolean pauseTimer = false;
    private float x, y;

    private boolean collapsed;
    public TextView textTimer;
    private long timeInMilliseconds = 0L;
    private long timeSwapBuff = 0L;
    private long updatedTime = 0L;
    /**
     * Uptime base for the displayed timer, so the display shows uptimeMillis minus startTime;
     * SystemClock.uptimeMillis does not advance during deep sleep.
     */
    private long startTime = 0L;
    /**
     * Milliseconds already counted before the last ICE disconnect; it is zero until the first
     * disconnect, and resuming subtracts it from the current uptime so the count carries on
     * instead of restarting.
     */
    private long ellapsedTime = 0L;
    /**
     * Bound to the thread that creates the fragment, so the timer runnable touches views on that
     * thread.
     */
    private final Handler timerHandler1 = new Handler();

    int videoWidth = 0, videoHeight = 0;
    private int rightMax;
    private double leftMax;
    private double topMax;
    private int bottomMax;
    private int transitionValue;
    private float dX;
    private float dY;
    ScaleGestureDetector scaleGestureDetector;
    GestureDetector gesture;
    Activity activity;
    private int methodCount = 0;
    private int methodCountReset = 0;

    /**
     * Guards the one-time forcing of video and audio on for cart, callback, forwarding and web
     * calls, so a later reconnect does not undo a user's mute.
     */
    private boolean isVideoEnabledForCartCall = false;
    boolean isDoubleTapScheduled = false;
    private float mInitialDistance;
    private long startTimePause, pauseTime;
    public static final int SWIPE_UP = 1;
    public static final int SWIPE_DOWN = 2;
    public static final int SWIPE_LEFT = 3;
    public static final int SWIPE_RIGHT = 4;
    private boolean onSwiped = false;
    private boolean isScheduled = false;
    private boolean isSscalegestureGoingOn = false;
    private BroadcastReceiver mReceiver;
    private ImageView imageButton;
    float scaleFactor;
    private boolean cameraControlEnabled;
    private int buttonLength;
    private ImageButton enableCameraControlButton;
    int imgViewWidth;
    int imgViewheight;
    private float x4 = 0;
    private float x5 = 0;
    private boolean loadFlag = false;
    private String patientId = "";

    public static final int ZOOM_IN = 5;
    public static final int ZOOM_OUT = 6;
    public static final int ZOOM_RESET = 7;
    private int zoomInCount = 2, zoomOutCount = 2;
    private int zoomMinLimit = 0;
    private int zoomMaxLimit = 10;
    private boolean switchCamera = true;

    /**
     * Call control interface for container activity.
     */
    public interface OnCallEvents {
        void onCallHangUp();

        void onCameraSwitch();

        void onEnableVideo(boolean enabled);

        void onEnableAudio(boolean enabled);

        void onSpeakerAudio(boolean enabled);

        void onInterVentionCall();

        void onVideoScalingSwitch(RendererCommon.ScalingType scalingType);

        void onCaptureFormatChange(int width, int height, int framerate);

        void onReleaseVideo();

        int getRemoteRenderHeight();

    }

    /**
     * Each tick both redraws the timer text and refits the touch area, so the touch area follows
     * the remote video height for as long as the timer runs.
     */
    private final Runnable timerRunnable1 = new Runnable() {
        public void run() {
            // Example: startTime 10,000 and uptime 75,500 give 65,500 ms, which shows as 1:05.
            updatedTime = SystemClock.uptimeMillis() - startTime;
            // Elapsed call time shown as minutes:seconds.
            int secs = (int) (updatedTime / 1000L);
            int mins = secs / 60;
            secs = secs % 60;
            textTimer.setText(mins + ":" + String.format("%02d", secs));
            // Reposts itself every second. It stops only through removeCallbacks on
            // icedisconnected, pauseTimer, removeTimer or onDestroy.
            timerHandler1.postDelayed(this, 1000L);
            pauseTimer = true;
            // The height comes from the host on every tick, so a change in the remote renderer's
            // size is picked up within about a second.
            videoHeight = callEvents.getRemoteRenderHeight();
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, videoHeight);
            // The touch area is centred vertically over the video.
            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
            touchControlView.setLayoutParams(layoutParams);
        }
    };

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept for registering and unregistering the receiver, which needs a Context outside the
        // view lifecycle.
        activity = getActivity();
        controlView = inflater.inflate(R.layout.fragment_call, container, false);
        layoutCallControls = controlView.findViewById(R.id.layoutCallControls);
        layoutCallTimer = controlView.findViewById(R.id.layoutCallTimer);
        parentLayout = controlView.findViewById(R.id.parentLayout);
        touchControlView = controlView.findViewById(R.id.touchControlView);
        disconnectButton = controlView.findViewById(R.id.button_call_disconnect);
        enableCameraControlButton = controlView.findViewById(R.id.button_camera_control);
        enableVideoButton = controlView.findViewById(R.id.button_enable_video);
        enableAudioButton = controlView.findViewById(R.id.button_enable_audio);
        enableSpeakerButton = controlView.findViewById(R.id.button_enable_speaker);
        interventionCallButton = controlView.findViewById(R.id.button_intervention_call);
        textStatus = controlView.findViewById(R.id.textStatus);
        textTimer = controlView.findViewById(R.id.textTimer);
        callConnecting = controlView.findViewById(R.id.img_call_connecting);

        // Create UI controls.
        enableVideoButton.setImageResource(R.drawable.ic_video_on);

        // Hang-up also clears the session's callback flag so the next call does not start as a
        // callback.
        disconnectButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View view) {
                callEvents.onCallHangUp();
                Session.setIsCallback(false);
            }
        });

        // The toggles start out true to match their initial icons; each click inverts the flag,
        // then sends the new value to the host.
        enableVideoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (videoEnabled) {
                    videoEnabled = false;
                    enableVideoButton.setImageResource(R.drawable.ic_video_off);

                } else {
                    videoEnabled = true;
                    enableVideoButton.setImageResource(R.drawable.ic_video_on);
                }
                callEvents.onEnableVideo(videoEnabled);
            }
        });



        enableAudioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (audioEnabled) {
                    audioEnabled = false;
                    enableAudioButton.setImageResource(R.drawable.ic_mic_off);
                    Log.d("TiaMD ", "Mic OFF :");
                } else {
                    audioEnabled = true;
                    enableAudioButton.setImageResource(R.drawable.ic_mic_on);
                    Log.d("TiaMD ", "Mic ON :");
                }
                callEvents.onEnableAudio(audioEnabled);
            }
        });

        enableSpeakerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (speakerEnabled) {
                    speakerEnabled = false;
                    enableSpeakerButton.setImageResource(R.drawable.ic_volume_off);
                } else {
                    speakerEnabled = true;
                    enableSpeakerButton.setImageResource(R.drawable.ic_volume_up);
                }
                callEvents.onSpeakerAudio(speakerEnabled);
            }
        });

        interventionCallButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                callEvents.onInterVentionCall();
            }
        });
        scalingType = RendererCommon.ScalingType.SCALE_ASPECT_FILL;

        // Posted so it runs after the first layout pass, because inside onCreateView the view has
        // not been measured and would report 0 by 0.
        controlView.post(new Runnable() {
            @Override
            public void run() {
                videoWidth = controlView.getWidth();
                videoHeight = controlView.getHeight();

            }
        });

        return controlView;
    }

    /**
     * Sizes the image to a square one tenth of imgViewWidth and centres it in an imgViewWidth by
     * imgViewheight area using integer maths.
     */
    private void arrageCameraControlLayout(ImageView img, RelativeLayout cameraControl) {
        // Example: imgViewWidth 1080 gives buttonLength 108, and with imgViewheight 1920 the image
        // goes to x 486, y 906.
        buttonLength = imgViewWidth * 10 / 100;
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(buttonLength, buttonLength);
        img.setLayoutParams(layoutParams);
        img.setX(imgViewWidth / 2 - buttonLength / 2);
        img.setY(imgViewheight / 2 - buttonLength / 2);
        // Removing before adding lets an image that is already a child of cameraControl be added
        // again, and puts it last in the drawing order.
        cameraControl.removeView(img);
        cameraControl.addView(img);

    }


    @Override
    public void onStart() {
        super.onStart();
        Bundle args = getArguments();
        if (args != null && videoEnabled && WebRTCConstants.captureQualitySlider) {
        }
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException at attach time if the activity does not implement
        // OnCallEvents, instead of failing later at the first click.
        callEvents = (OnCallEvents) activity;
    }

    /**
     * Builds a new receiver on each call; the matching unregister in onPause uses whichever
     * receiver was created last, so calls must alternate resume then pause.
     */
    private void registerReceiver() {
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                Log.d("TiaMD ", "Call Fragment Broadcast Received" + action);
                switch (action) {
                    case "com.britevan.rapidresponzcph.Services.socketconnected":
                    case "com.britevan.rapidresponzcph.Services.socketdisconnected":
                    case "com.britevan.rapidresponzcph.Services.socketReconnected":
                        // Socket state actions are accepted by the filter but need no change on
                        // this screen.
                        break;

                    case "com.britevan.rapidresponzcph.Services.iceconnected":
                        Log.d("peripheralssocket", "timerRunnable1");
                        textStatus.setText(getString(R.string.call_connected));
                        // Example: a disconnect at 65,000 ms of call time sets ellapsedTime to
                        // 65,000, so after reconnecting the first tick shows 1:05 again.
                        startTime = SystemClock.uptimeMillis() - ellapsedTime;
                        // One timer only: the host's updateTimer may have started it already.
                        timerHandler1.removeCallbacks(timerRunnable1);
                        timerHandler1.postDelayed(timerRunnable1, 0);

                        // Only runs while the flag is false, so forcing video and mic on happens
                        // at most once for the fragment's lifetime.
                        if ((Session.getIsCartCall() || Session.getIsCallback() || Session.getIsCallForwarding() || Session.getIsNormalCallFromWeb())
                                && !isVideoEnabledForCartCall) {
                            videoEnabled = true;
                            audioEnabled = true;
                            enableVideoButton.setImageResource(R.drawable.ic_video_on);
                            callEvents.onEnableVideo(videoEnabled);
                            enableAudioButton.setImageResource(R.drawable.ic_mic_on);
                            callEvents.onEnableAudio(audioEnabled);
                            isVideoEnabledForCartCall = true;
                            enableCameraControlButton.setVisibility(View.GONE);
                        }
                        Log.d("peripheralssocket", "view Updatedddd updateBg...");
                        updateBg();
                        break;

                    case "com.britevan.rapidresponzcph.Services.icedisconnected":
                        // Stop the call timer while the connection is down
                        ellapsedTime = SystemClock.uptimeMillis() - startTime;
                        timerHandler1.removeCallbacks(timerRunnable1);
                        break;

                }

            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.britevan.rapidresponzcph.Services.icedisconnected");
        filter.addAction("com.britevan.rapidresponzcph.Services.iceconnected");
        filter.addAction("com.britevan.rapidresponzcph.Services.socketconnected");
        filter.addAction("com.britevan.rapidresponzcph.Services.socketdisconnected");
        filter.addAction("com.britevan.rapidresponzcph.Services.socketReconnected");

        // Registered on the activity, so the receiver only hears these actions while the fragment
        // is between onResume and onPause.
        activity.registerReceiver(mReceiver, filter);

    }


    /**
     * Hides the connecting image and removes the background so the video behind the controls
     * becomes visible.
     */
    public void updateBg() {
        callConnecting.setVisibility(View.GONE);
        parentLayout.setBackground(null);
    }

    public void setMessageOnCallScreen(String Message) {
        textStatus.setText(Message);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Broadcasts sent while the screen is paused are missed, including ICE state changes.
        activity.unregisterReceiver(mReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        registerReceiver();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the self-reposting tick so it cannot touch views or the host after the fragment is
        // gone.
        timerHandler1.removeCallbacks(timerRunnable1);
    }


    /**
     * Compares how far the pinch span has moved from mInitialDistance with a density-based
     * threshold; only a larger change counts as a real scale gesture.
     */
    private boolean gestureTolerance(ScaleGestureDetector detector) {
        float currentDistance = detector.getCurrentSpan();
        float distanceDelta = Math.abs(mInitialDistance - currentDistance);
        Log.d("peripheralssocket", "gestureTolerance: " + distanceDelta + "   /   " + convertDipToPixels());

        return distanceDelta > convertDipToPixels();
    }

    /**
     * Returns a pixel threshold: 5 dp on screens with density up to 3, otherwise 32 dp, rounded to
     * the nearest pixel.
     */
    public int convertDipToPixels() {
        float fpixels = 32;
        if (getDensity() <= 3) {
            fpixels = 5;
        }
        float density = getActivity().getResources().getDisplayMetrics().density;
        // Example: density 2.0 gives 5 times 2.0 plus 0.5, that is 10; density 3.5 gives 32 times
        // 3.5 plus 0.5, that is 112.
        return (int) (fpixels * density + 0.5f);
    }

    /**
     * Stops the tick without changing ellapsedTime, so a later updateTimer starts again from the
     * value stored at the last ICE disconnect.
     */
    public void pauseTimer() {
        startTimePause = SystemClock.uptimeMillis();
        timerHandler1.removeCallbacks(timerRunnable1);

    }

    /**
     * Posts the tick without removing a pending one first, so a second call while the timer is
     * running leaves two ticks reposting.
     */
    public void updateTimer() {
        startTime = SystemClock.uptimeMillis() - ellapsedTime;
        timerHandler1.postDelayed(timerRunnable1, 0);
    }

    public void updateStatusText(String status) {
        textStatus.setText(status);
    }


    /**
     * Stops the tick only; the timer text keeps its last value.
     */
    public void removeTimer() {
        timerHandler1.removeCallbacks(timerRunnable1);
    }

    public float getDensity() {
        return getActivity().getResources().getDisplayMetrics().density;
    }
}
