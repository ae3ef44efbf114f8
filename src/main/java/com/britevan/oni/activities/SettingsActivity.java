/*
 * Settings screen that shows the stored location and lets the user edit it in a modal dialog,
 * opens the password change screen, and plays a sound with vibration on new-message broadcasts
 * while it is in front. The new location is saved to Session and sent over the socket connection,
 * then the label is redrawn. Both the new-message receiver and the connection receiver are
 * registered in onResume and unregistered in onPause, so they are active only while the screen is
 * resumed.
 */
package com.britevan.oni.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.britevan.oni.Connectors.SocketConnection;
import com.britevan.oni.R;
import com.britevan.oni.Sessions.Session;
import com.britevan.oni.app.TiaPerpheralApp;
import com.britevan.oni.utilities.Utils;

public class SettingsActivity extends BaseActivity {

    private BroadcastReceiver mReceiver;
    Boolean clickValue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        setToolBar(getResources().getString(R.string.settings));
        setNavigationDrawer();
        initConnectionStatusViews();
        // Records this screen as the app-wide current activity.
        TiaPerpheralApp.currentActivity = this;
        // An empty stored location shows the "not entered, tap to enter" text inside the location
        // label instead of a blank.
        String locationName = getString(R.string.location, TextUtils.isEmpty(Session.getLocation()) ? getString(R.string.not_entered_tap_to_enter_newone) : Session.getLocation());
        ((TextView) findViewById(R.id.txtLocation)).setText(locationName);
    }

    public void onLocationTextviewTapped(View view) {

        final LayoutInflater layoutInflater = (LayoutInflater) getBaseContext()
                .getSystemService(LAYOUT_INFLATER_SERVICE);
        View popUpView = layoutInflater.inflate(R.layout.popup_location, null);
        final AlertDialog.Builder addAlertBuilder = new AlertDialog.Builder(this);
        addAlertBuilder.setView(popUpView);
        final AlertDialog addAlertDialog = addAlertBuilder.create();
        addAlertDialog.show();

        Button btnSave = popUpView.findViewById(R.id.buttonSend);
        Button btnCancel = popUpView.findViewById(R.id.buttonCancel);
        final EditText editLocation = popUpView.findViewById(R.id.edit_location);
        editLocation.setText(Session.getLocation());
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addAlertDialog.dismiss();
                // The trimmed text is stored in Session first, so the label built on the next
                // lines shows the new value. An empty entry brings back the placeholder.
                Session.setLocation(editLocation.getText().toString().trim());
                SocketConnection.updateCartLocation(editLocation.getText().toString().trim());
                String locationName = getString(R.string.location, TextUtils.isEmpty(Session.getLocation()) ? getString(R.string.not_entered_tap_to_enter_newone) : Session.getLocation());
                ((TextView) findViewById(R.id.txtLocation)).setText(locationName);
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addAlertDialog.dismiss();

            }
        });
        // The dialog can only be closed by its Save or Cancel button.
        addAlertDialog.setCanceledOnTouchOutside(false);
        addAlertDialog.setCancelable(false);
    }

    private void sendEmergencyChatNotification() {
        boolean isOnCall = Session.getEmergencyChatOnOff();
        if (isOnCall) {
            Session.setEmergencyChatOnOff(true);
        } else {
            Session.setEmergencyChatOnOff(false);
        }
        Session.mEditor.apply();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A new message receiver is created on each resume and removed in onPause together with
        // the connection receiver, keeping registrations paired.
        registerReceiver();
        registerReceiver(SettingsActivity.this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(mReceiver);
        unRegisterConnectionReceiver(this);
    }

    private void registerReceiver() {

        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                Log.d("TiaMD ", "Broadcast Received" + action);
                switch (action) {
                    // Only this action plays the notification sound and vibration; other actions
                    // are ignored.
                    case "com.britevan.rapidresponzcph.Services.newmessage":
                        Utils.playNotificationSoundVibrate();
                        break;
                }
            }
        };
        IntentFilter filter = new IntentFilter("com.britevan.rapidresponzcph.Services.newmessage");
        registerReceiver(mReceiver, filter);
    }

    public void onPasswordChangeTextviewTapped(View view) {

        // Opens the password change screen on top of settings, which stays in the back stack.
        Intent passwordChange = new Intent(this,PasswordChangeActivity.class);
        startActivity(passwordChange);
    }
}
