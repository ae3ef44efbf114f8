/*
 * Shows a confirmation screen before a video call, in one of two modes chosen by the
 * "callFromEmergency" extra: a doctor call that shows the doctor's name, or an emergency call with
 * a purple toolbar. The socket connection is opened as the screen is created. Confirm first makes
 * sure camera and microphone permissions are held, asking for them when either is missing. Then
 * initiateCall copies the incoming extras into a MeetingActivity intent, but only while the socket
 * reports connected; otherwise it shows a toast and reconnects, and the user must tap Confirm
 * again.
 */
package com.britevan.oni.activities;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.button.MaterialButton;
import com.britevan.oni.Connectors.SocketConnection;
import com.britevan.oni.R;
import com.britevan.oni.Sessions.Session;
import com.britevan.oni.utilities.PermissionUtil;

public class CallConfirmationActivity  extends BaseActivity {
    private MaterialButton btnConfirm, btnCancel;
    private TextView toolbarTitle;
    private TextView txtDoctorName;
    private Toolbar toolbar;
    private LinearLayout layoutEmergencyCall, layoutNormalCall, layoutToolBar;
    private static final String[] MANDATORY_PERMISSIONS = {
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO,
    };
    private PermissionUtil.PermissionRequestObject mPermissionRequest;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_call_confirmation);
        setToolBar(getResources().getString(R.string.call_confirmation));
        // Connecting here gives the socket time to come up before Confirm is tapped, since
        // initiateCall refuses to proceed until isConnected() is true.
        SocketConnection.connect();
        initViews();
        initControls();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered in onResume and unregistered in onPause, so each registration is matched by
        // one removal while the screen is in front.
        registerReceiver(CallConfirmationActivity.this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // mPermissionRequest is set by the Confirm listener only when a permission was missing. A
        // screen recreated while the request was showing has none, so Confirm is tapped again.
        if (mPermissionRequest != null)
            mPermissionRequest.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onPause() {
        super.onPause();
        unRegisterConnectionReceiver(CallConfirmationActivity.this);
    }

    private void initViews(){
        toolbarTitle = findViewById(R.id.toolbar_title);
        txtDoctorName = findViewById(R.id.txtDoctorName);
        btnConfirm = findViewById(R.id.btnConfirm);
        btnCancel = findViewById(R.id.btnCancel);
        toolbar = findViewById(R.id.toolbar);
        layoutToolBar = findViewById(R.id.layoutToolBar);
        layoutEmergencyCall = findViewById(R.id.layoutEmergencyCall);
        layoutNormalCall = findViewById(R.id.layoutNormalCall);
    }

    private void initControls(){
        toolbarTitle.setText("");

        // Normal-call mode needs the extra to be present and explicitly false. An intent without
        // it, or with true, takes the emergency branch: emergency title, emergency layout and
        // purple toolbar.
        if (getIntent().hasExtra("callFromEmergency") && !getIntent().getBooleanExtra("callFromEmergency", false)){
            //user call doctor
            txtDoctorName.setText(getIntent().getStringExtra("doctorName"));
            toolbarTitle.setText(getResources().getString(R.string.call_confirmation));
            layoutNormalCall.setVisibility(View.VISIBLE);
        }else {
            toolbarTitle.setText(getResources().getString(R.string.emergency_call));
            layoutEmergencyCall.setVisibility(View.VISIBLE);
            layoutToolBar.setBackgroundColor(getResources().getColor(R.color.purple_dark));
        }

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both permissions must be held. If either is missing, all of
                // MANDATORY_PERMISSIONS is requested together.
                if (PermissionUtil.with(CallConfirmationActivity.this).has(Manifest.permission.CAMERA)
                        && PermissionUtil.with(CallConfirmationActivity.this).has(Manifest.permission.RECORD_AUDIO)){
                    initiateCall();
                }else {
                    // initiateCall is handed over as the action for this request, and the request
                    // object is kept so that onRequestPermissionsResult can pass the outcome back
                    // to it.
                    mPermissionRequest = PermissionUtil.with(CallConfirmationActivity.this).request(MANDATORY_PERMISSIONS, () -> initiateCall()).ask(9);
                }
            }
        });

    }

    public void initiateCall(){
        // Without a connection there is no navigation. The toast and reconnect attempt leave the
        // user on this screen to confirm again.
        if (SocketConnection.isConnected()){
            Intent intent = new Intent(CallConfirmationActivity.this, MeetingActivity.class);
            // CLEAR_TOP removes any activities stacked above an existing MeetingActivity instead
            // of adding another one on top.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            Intent intentGet = getIntent();
            // A missing "isInitiater" extra is forwarded as false.
            intent.putExtra("isInitiater", intentGet.getBooleanExtra("isInitiater", false));
            intent.putExtra("callFromEmergency", intentGet.getBooleanExtra("callFromEmergency", true));
            // As in initControls, a missing "callFromEmergency" extra takes the emergency branch
            // here.
            if (intentGet.getBooleanExtra("callFromEmergency", true)){
                // Emergency path: only patientId is always forwarded, and message and location are
                // copied only when the caller supplied them.
                Session.setCallFromRC(true);
                intent.putExtra("patientId", intentGet.getStringExtra("patientId"));
                if (intentGet.hasExtra("message"))
                    intent.putExtra("message", intentGet.getStringExtra("message"));
                if (intentGet.hasExtra("location"))
                    intent.putExtra("location", intentGet.getStringExtra("location"));
            }else {
                // Doctor path: the call-to-doctor flag is set and both doctorId and patientId are
                // forwarded.
                Session.setCallToDoctor(true);
                intent.putExtra("doctorId", intentGet.getStringExtra("doctorId"));
                intent.putExtra("patientId", intentGet.getStringExtra("patientId"));
            }
            startActivity(intent);
            // Finishing means Back from the meeting does not return to this confirmation.
            finish();
        }else {
            Toast.makeText(CallConfirmationActivity.this, getResources().getString(R.string.connecting_to_server), Toast.LENGTH_SHORT).show();
            SocketConnection.connect();
        }
    }

}
