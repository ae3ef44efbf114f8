/*
 * Shows a full-screen incoming call for the call event held by the application object, playing the
 * default ringtone and timing out after one minute. onStart starts the ringtone and a 60-second
 * countdown, and onStop stops both. Accepting opens MeetingActivity; rejecting, the timeout and a
 * matching hang-up broadcast all end in rejectCall, which clears the session's calling state and
 * the notifications and closes the screen. The receiver is registered in onCreate and unregistered
 * on accept or reject, and onDestroy unregisters it again, ignoring the error when it is already
 * gone.
 */
package com.britevan.oni.activities;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.britevan.oni.R;
import com.britevan.oni.Sessions.Session;
import com.britevan.oni.app.TiaPerpheralApp;
import com.britevan.oni.models.CallEvent;
import com.britevan.oni.retrofit.DataManager;
import com.britevan.oni.utilities.OnSingleClickListener;

public class CallActivity extends BaseActivity {

    private LinearLayout layoutCallDetails;
    private MediaPlayer mMediaPlayer;
    private CallEvent callEvent;
    private TextView textViewName, patientName, patientMrn, patientAgeGender, patientLocation;
    private ImageView imgViewAcceptCall, imgViewRejectCall;
    private Ringtone currentRingtone;
    private CountDownTimer countDownTimer;
    private BroadcastReceiver mReceiver;
    private boolean isRinging = false;

    public CallActivity() {
        // Placeholder only: setData replaces it with the application's current event, which may be
        // null.
        callEvent = new CallEvent();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        // Lets the call screen appear over the lock screen, wake the display and keep it on while
        // ringing.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_call);
        // Publishes this screen in a static field on the application class.
        TiaPerpheralApp.currentActivity = this;
        Log.d("peripheralssocket", "onCreate: CallActivity");

        DataManager.getDataManager().init();
        isRinging = true;
        initControls();
        setData();
        registerReceiver();
    }

    private void setData(){
        callEvent = TiaPerpheralApp.getInstance().getCallEvent();
        // Without an event, the name label keeps the text from the layout.
        if (callEvent!=null){
            textViewName.setText(callEvent.getSenderName());
        }
    }


    @Override
    protected void onStart() {
        super.onStart();
        startRinging();
        startimer();
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d("peripheralssocket", "onStop: ");
        stopTimer();
        cutMediaPlayer();
    }

    private void initControls() {
        textViewName = findViewById(R.id.textName);
        patientName = findViewById(R.id.patientName);
        patientMrn = findViewById(R.id.patientMrn);
        patientAgeGender = findViewById(R.id.patientAgeGender);
        patientLocation = findViewById(R.id.patientLocation);
        layoutCallDetails = findViewById(R.id.layoutCallDetails);
        imgViewAcceptCall = findViewById(R.id.imgViewAcceptCall);
        imgViewRejectCall = findViewById(R.id.imgViewRejectCall);

        imgViewAcceptCall.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                onClickAcceptCall();
            }
        });

        imgViewRejectCall.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                onClickRejectCall();
            }
        });
    }

    private void registerReceiver() {
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();

                // Both actions mean the call was hung up elsewhere. The screen closes only when
                // the broadcast's emergency_id equals this call's broadcast id, so a hang-up for a
                // different call is ignored.
                switch (action) {
                    case "122334":
                    case "com.britevan.rapidresponzcph.Services.notificationhangup":
                        if (callEvent != null && callEvent.getBroadcastId() != null && callEvent.getBroadcastId().contentEquals(intent.getStringExtra("emergency_id"))) {
                            Log.d("peripheralssocket", "onReceive: NOTIFICATION_ACCEPTED");
                            rejectCall();
                        }
                        break;
                }
            }
        };

        IntentFilter intentFilter = new IntentFilter("122334");
        intentFilter.addAction("com.britevan.rapidresponzcph.Services.notificationhangup");
        registerReceiver(mReceiver, intentFilter);
    }

    /**
     * Ringing and the timer stop before leaving so neither outlives the screen; MeetingActivity
     * starts in a new task and this screen finishes.
     */
    public void onClickAcceptCall() {
        Log.d("peripheralssocket", "onClickAcceptCall : unregisterReceiver");
        unregisterReceiver(mReceiver);
        isRinging = false;
        stopRinging();
        Intent intent = new Intent(CallActivity.this, MeetingActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }

    /**
     * Once unregistered, the receiver cannot fire a second rejectCall for the same call.
     */
    public void onClickRejectCall() {
        Log.d("peripheralssocket", "onClickRejectCall : unregisterReceiver");
        unregisterReceiver(mReceiver);
        stopRinging();
        rejectCall();
    }

    private void stopRinging() {
        stopTimer();
        cutMediaPlayer();
    }

    private void cutMediaPlayer() {
        try {
            if (currentRingtone != null) {
                // Only a playing ringtone is stopped; an IllegalStateException from it is logged
                // instead of crashing the screen.
                if (currentRingtone.isPlaying()) {
                    currentRingtone.stop();
                }
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Accept or reject may already have unregistered the receiver; unregisterReceiver then
        // throws IllegalArgumentException, which is caught here.
        try {
            unregisterReceiver(mReceiver);
            Log.d("peripheralssocket", "onDestroy : unregisterReceiver");
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        Log.d("peripheralssocket", "onDestroy: ");
    }

    private void startRinging() {
        try {
            // Any failure, such as a URI that yields no ringtone, is logged and ignored, so the
            // call screen still shows, just without sound.
            Uri currentRintoneUri = RingtoneManager.getActualDefaultRingtoneUri(getApplicationContext(), RingtoneManager.TYPE_RINGTONE);
            currentRingtone = RingtoneManager.getRingtone(this, currentRintoneUri);
            if (!currentRingtone.isPlaying()) {
                currentRingtone.play();
            }
            Log.d("peripheralssocket", "startRinging: ");
        } catch (Exception e) {
            Log.d("", "startRinging: ");

        }
    }


    private void startimer() {
        // Runs for 60,000 ms with 1,000 ms ticks that do nothing; on finish, the unanswered call
        // is treated as rejected. onStop cancels the timer and onStart builds a new one, so a user
        // who leaves after 40 s and comes back gets a fresh full minute.
        countDownTimer = new CountDownTimer(1000 * 60, 1000) {
            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                Log.d("peripheralssocket", "countDownTimer Finish: ");
                stopRinging();
                rejectCall();
            }
        }.start();
    }

    private void stopTimer() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }

    private void rejectCall() {
        // Used when the call is rejected or not answered
        Session.setEmergencyId("");
        Session.setIsCalling(false);
        Log.d("peripheralssocket", "rejectCall: callActivity ");
        NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
        // Stopping again here covers the receiver and timeout paths; the receiver path reaches
        // rejectCall without stopping the ringtone first.
        stopRinging();
        finish();
    }
}
