/*
 * Runs the emergency call flow. Tapping the emergency image opens patient selection; when it
 * returns, a dialog takes a message and a location, and sending starts a five-second countdown.
 * When the countdown ends, or Skip is pressed, CallConfirmationActivity starts as an emergency
 * call, but only while the socket is connected. Cancel stops the countdown and clears the message
 * and patient. All countdown state lives in countText, timer and handler. Timer threads post
 * through the handler so that views change only on the UI thread. The screen also starts
 * LocationServices and plays a notification while resumed whenever a new message broadcast
 * arrives.
 */
package com.britevan.oni.activities;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.britevan.oni.Connectors.SocketConnection;
import com.britevan.oni.R;
import com.britevan.oni.Services.LocationServices;
import com.britevan.oni.Sessions.Session;
import com.britevan.oni.app.TiaPerpheralApp;
import com.britevan.oni.models.Patient;
import com.britevan.oni.utilities.OnSingleClickListener;
import com.britevan.oni.utilities.Utils;

import java.util.Timer;
import java.util.TimerTask;

public class EmergencyActivity extends BaseActivity {

    TextView countDownText;
    ImageView imageEmergency;
    LinearLayout emergencyBottomLayout;
    RelativeLayout emergencyCountdownLayout;
    Button buttonEmergencyCancel,buttonEmergencySkip;
    TextView emergencyText, emergencyCancelText, emergencyDetailsText;
    /**
     * The patient for the pending call. The result dialog sets it, and emergencyAction reads its
     * id, so it must be non-null by the time the countdown ends or Skip is pressed.
     */
    private Patient thisPatient;
    private int backButtonCount;
    DrawerLayout drawer;
    private BroadcastReceiver mReceiver;


    Timer timer;
    TimerTask timerTask;
    /**
     * Made at construction on the main thread, so the runnables that timer ticks post to it can
     * change views.
     */
    final Handler handler = new Handler();
    /**
     * Seconds left in the countdown; each tick shows it and then decrements it, and stopTimerTask
     * puts it back to 5.
     */
    int countText = 5;
    String message = "";
    String location = "";

    private static final String[] MANDATORY_PERMISSIONS = {
            Manifest.permission.CALL_PHONE
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_emergency);
        TiaPerpheralApp.currentActivity = this;
        Utils.cancelAllNotifications();
        setToolBar(getResources().getString(R.string.emergency_call));
        setNavigationDrawer();
        countDownText = findViewById(R.id.txtVw_emergency_countdown);
        imageEmergency = findViewById(R.id.image_emergency);
        emergencyCountdownLayout = findViewById(R.id.emergency_countdown_layout);
        emergencyBottomLayout = findViewById(R.id.emergency_bottom);
        buttonEmergencyCancel = findViewById(R.id.button_emergency_cancel);
        buttonEmergencySkip = findViewById(R.id.button_emergency_skip);
        buttonEmergencySkip = findViewById(R.id.button_emergency_skip);
        emergencyText = findViewById(R.id.emergency_text);
        emergencyCancelText = findViewById(R.id.emergency_cancel_text);
        emergencyDetailsText = findViewById(R.id.emergency_details_text);
        // Asks for permissions and location settings, then starts the location service before any
        // call can begin.
        Utils.askForPermissions(this);
        Utils.showLocationSettingsAlert(EmergencyActivity.this);

        Intent intentLocationService = new Intent(getApplicationContext(), LocationServices.class);
        startService(intentLocationService);


        imageEmergency.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                Intent i = new Intent(EmergencyActivity.this, PatientSelectionActivity.class);
                startActivityForResult(i, 10000);
            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with onPause, which unregisters the same receiver.
        registerReceiver();
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(mReceiver);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 10000) {
            // Only these two result codes open the message dialog; any other result from patient
            // selection is ignored.
            if (resultCode == 20001 || resultCode == 20000) {

                // When offline, only a toast is shown and no countdown can start.
                if (Utils.isNetworkOnline(TiaPerpheralApp.appContext)) {
                    //instantiate custom view
                    LayoutInflater li = (LayoutInflater) getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    View popupView = li.inflate(R.layout.popup_emergency_message, null);

                    //instantiate popup window
                    AlertDialog.Builder addAlertBuilder = new AlertDialog.Builder(this);
                    addAlertBuilder.setView(popupView);
                    final AlertDialog addAlertDialog = addAlertBuilder.create();

                    addAlertDialog.show();

                    Button btnSave = popupView.findViewById(R.id.buttonSend);
                    Button buttonPatientList = popupView.findViewById(R.id.buttonPatientList);
                    final EditText editMessage = popupView.findViewById(R.id.edit_message);
                    TextView editPatient = popupView.findViewById(R.id.edit_patient);


                    final EditText editLocation = popupView.findViewById(R.id.edit_location);


                    // With 20000 the patient comes from the result's "patient" extra. With 20001
                    // the earlier patient is kept, or, if there is none, a blank Patient is used
                    // and the patient line and list button are hidden. In every case the MRN line
                    // is hidden when the MRN is empty.
                    if (resultCode == 20000) {
                        thisPatient = data.getParcelableExtra("patient");
                        editPatient.setVisibility(thisPatient.getMrn().contentEquals("") ? View.GONE : View.VISIBLE);
                        editPatient.setText(thisPatient.getMrn());
                    } else if (resultCode == 20001) {
                        if (thisPatient == null) {
                            thisPatient = new Patient();
                            buttonPatientList.setVisibility(View.GONE);
                            editPatient.setVisibility(View.GONE);
                        } else {
                            editPatient.setVisibility(thisPatient.getMrn().contentEquals("") ? View.GONE : View.VISIBLE);
                            editPatient.setText(thisPatient.getMrn());
                        }

                    }

                    editLocation.setText(Session.getLocation());
                    // The dialog closes only through its buttons.
                    addAlertDialog.setCanceledOnTouchOutside(false);
                    addAlertDialog.setCancelable(false);


                    buttonPatientList.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            Intent i = new Intent(EmergencyActivity.this, PatientSelectionActivity.class);
                            // Reopens patient selection and drops this dialog; the next result
                            // builds a fresh one.
                            startActivityForResult(i, 10000);
                            addAlertDialog.dismiss();
                        }
                    });

                    btnSave.setOnClickListener(new OnSingleClickListener() {
                        public void onSingleClick(View v) {

                            addAlertDialog.dismiss();
                            // The text is copied into fields before the countdown starts, because
                            // emergencyAction reads message and location when it fires.
                            message = editMessage.getText().toString();
                            location = editLocation.getText().toString();
                            onEmergencyButtonClick();
                            Utils.hideSoftKeyboard(EmergencyActivity.this);
                        }
                    });
                } else {

                    Toast.makeText(this, this.getString(R.string.check_internet), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }


    public void onEmergencyButtonClick() {
        toggleLayout(true);
        startTimer();
    }

    /**
     * True switches to the countdown view with Cancel and Skip; false restores the emergency image
     * and bottom bar.
     */
    void toggleLayout(boolean isPressed) {
        if (isPressed) {
            imageEmergency.setVisibility(View.GONE);
            imageEmergency.setVisibility(View.GONE);
            emergencyBottomLayout.setVisibility(View.GONE);
            emergencyCountdownLayout.setVisibility(View.VISIBLE);
            buttonEmergencyCancel.setVisibility(View.VISIBLE);
            buttonEmergencySkip.setVisibility(View.VISIBLE);
            emergencyText.setVisibility(View.GONE);
            emergencyCancelText.setVisibility(View.VISIBLE);
            emergencyDetailsText.setVisibility(View.VISIBLE);
        } else {
            imageEmergency.setVisibility(View.VISIBLE);
            emergencyBottomLayout.setVisibility(View.VISIBLE);
            emergencyCountdownLayout.setVisibility(View.GONE);
            buttonEmergencyCancel.setVisibility(View.GONE);
            buttonEmergencySkip.setVisibility(View.GONE);
            emergencyText.setVisibility(View.VISIBLE);
            emergencyCancelText.setVisibility(View.GONE);
            emergencyDetailsText.setVisibility(View.GONE);
        }
    }


    public void onEmergencyCancelClick(View view) {
        // Stops the countdown and clears the message and patient, so a new call must go through
        // patient selection again.
        stopTimerTask();
        countText = 5;
        message = "";
        thisPatient = null;
        toggleLayout(false);
    }

    public void onEmergencySkipClick(View view) {
        emergencyAction();
    }

    public void startTimer() {
        // Stopping any running timer first keeps two countdowns from running at once.
        stopTimerTask();
        timer = new Timer();
        countDownText.setText(String.valueOf(countText));
        initializeTimerTask();
        // The first tick comes after 100 ms and then one every second. Starting from 5, the ticks
        // show 5, 4, 3, 2, 1 and 0, and the sixth tick, about 5.1 s in, calls emergencyAction.
        timer.schedule(timerTask, 100, 1000);
    }

    public void stopTimerTask() {
        if (timer != null) {
            timer.cancel();
            timer = null;
            countText = 5;
        }
    }

    public void initializeTimerTask() {
        timerTask = new TimerTask() {
            public void run() {
                // TimerTask runs on the Timer's own thread, so the view update and the decrement
                // are posted to the main-thread handler.
                handler.post(new Runnable() {
                    public void run() {
                        countDownText.setText(String.valueOf(countText));
                        if (countText <= 0) {
                            emergencyAction();
                            // emergencyAction already reset the countdown
                            return;
                        }
                        countText--;
                    }
                });
            }
        };
    }

    private void emergencyAction() {
        // The countdown is stopped and reset before anything else, so a tick that was already
        // posted cannot start a second call.
        stopTimerTask();
        if (SocketConnection.isConnected()) {
            // Only while connected does this restore the idle layout, start
            // CallConfirmationActivity as an emergency call and clear the patient; otherwise the
            // countdown stays on screen with a toast.
            toggleLayout(false);
            Intent intent = new Intent(this, CallConfirmationActivity.class);
            intent.putExtra("isInitiater", true);
            intent.putExtra("callFromEmergency", true);
            intent.putExtra("message", message);
            intent.putExtra("patientId", thisPatient.getId());
            intent.putExtra("location", location);
            startActivity(intent);
            thisPatient = null;
        } else {
            Toast.makeText(getApplicationContext(), getString(R.string.connecting_to_server_failed), Toast.LENGTH_LONG).show();
        }
    }

    public void onChatClick(View view) {
        Toast.makeText(this, this.getString(R.string.feature_not_available), Toast.LENGTH_SHORT).show();
    }

    public void onPhoneClick(View view) {
        Log.d("TiaMD ", "Phone Click");
        Intent intent = new Intent(this, UserGroupContactActivity.class);
        startActivity(intent);
    }

    /**
     * On Android M and later, a missing CALL_PHONE permission is requested. The call starts only
     * if the permission was already granted when checked, so the click that triggers the request
     * places no call.
     */
    void makeCall() {
        Intent callIntent = new Intent(Intent.ACTION_CALL);
        callIntent.setData(Uri.parse("tel:5550100123"));
        int hasCallPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (hasCallPermission != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, MANDATORY_PERMISSIONS, 1);
            }
        }
        if (hasCallPermission == PackageManager.PERMISSION_GRANTED) {
            startActivity(callIntent);
        }
    }

    public void onVideoClick(View view) {
        startActivity(new Intent(this, VideoCallPriorityListActivity.class));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        stopTimerTask();
        // Drops tick runnables still queued so none runs against a destroyed activity.
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Plays the notification sound and vibration when the new-message action arrives; onPause
     * unregisters it.
     */
    private void registerReceiver() {
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                Log.d("TiaMD ", "Broadcast Received" + action);
                switch (action) {
                    case "com.britevan.rapidresponzcph.Services.newmessage":
                        Utils.playNotificationSoundVibrate();
                        break;
                }
            }
        };
        IntentFilter filter = new IntentFilter("com.britevan.rapidresponzcph.Services.newmessage");
        registerReceiver(mReceiver, filter);
    }

    @Override
    public void onBackPressed() {
        // Back sends the whole task to the background instead of finishing this screen.
        moveTaskToBack(true);
    }
}
