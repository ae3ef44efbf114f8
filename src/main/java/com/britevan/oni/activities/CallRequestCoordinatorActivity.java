/*
 * Offers a call to a doctor for the call request held by TiaPerpheralApp, showing the doctor's
 * availability and the patient's name. The Call button marks the session as a call to a doctor and
 * opens MeetingActivity as the initiator of a non-emergency call. It passes the request's doctor
 * and patient ids, then closes this screen. When there is no call request, the header texts keep
 * their layout defaults and Call does nothing.
 */
package com.britevan.oni.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.britevan.oni.R;
import com.britevan.oni.Sessions.Session;
import com.britevan.oni.app.TiaPerpheralApp;
import com.britevan.oni.models.DoctorCall;

public class CallRequestCoordinatorActivity extends BaseActivity {
    private Button btnCall, btnCancel;
    private TextView txtHead, txtPatientname;
    private LinearLayout linearLayout;
    private DoctorCall doctorCall;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_call_request_coordinator);
        setToolBar("Call to Doctor");
        // This must be read before initViews, which fills the texts and guards the Call button
        // with it.
        doctorCall = TiaPerpheralApp.getInstance().getCallRequest();
        initViews();
    }

    private void initViews(){
        linearLayout = findViewById(R.id.linearLayout);
        // The layout is hidden unconditionally, and nothing in this class shows it again.
        linearLayout.setVisibility(View.GONE);
        btnCall = findViewById(R.id.btnCall);
        btnCancel = findViewById(R.id.btnCancel);
        txtHead = findViewById(R.id.txtHead);
        txtPatientname = findViewById(R.id.txtPatientName);
        if (doctorCall != null){
            txtHead.setText(doctorCall.getDoctorName()+" is available now . You can call doctor");
            txtPatientname.setText(doctorCall.getPatientName());
        }
        btnCancel.setOnClickListener(view -> {
            finish();
        });

        btnCall.setOnClickListener(view -> {
            if (doctorCall != null){
                Session.setCallToDoctor(true);
                Intent intent = new Intent(CallRequestCoordinatorActivity.this, MeetingActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // These fixed values use the same extra keys as the doctor branch of
                // CallConfirmationActivity: initiator true and callFromEmergency false.
                intent.putExtra("isInitiater", true);
                intent.putExtra("callFromEmergency", false);
                intent.putExtra("doctorId", doctorCall.getDoctorId());
                intent.putExtra("patientId", doctorCall.getPatientId());
                startActivity(intent);
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The receiver is registered here and removed in onPause, keeping the two calls balanced.
        registerReceiver(this);
    }


    @Override
    protected void onPause() {
        super.onPause();
        unRegisterConnectionReceiver(this);
    }
}
