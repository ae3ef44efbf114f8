/*
 * Login screen that shows the connection-status views, hides the linearLayout container, and opens
 * the QR code scanner from onScanQRButtonTapped.
 */
package com.britevan.oni.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.britevan.oni.R;

public class NurseLoginActivity extends BaseActivity{

    private LinearLayout linearLayout;
    private ImageView indicationImage,navIcon;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nurse_login);
        initControls();
        initConnectionStatusViews();

    }

    private void initControls() {
        indicationImage = findViewById(R.id.indicationImage);
        linearLayout = findViewById(R.id.linearLayout);

        // The container is hidden as soon as the layout is inflated, before the screen first
        // draws.
        linearLayout.setVisibility(View.GONE);
    }
    @Override
    protected void onResume() {
        super.onResume();
        registerReceiver(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        unRegisterConnectionReceiver(this);
    }
    /**
     * The method is public and takes a single View parameter, which is the shape an
     * android:onClick attribute in a layout requires.
     */
    public void onScanQRButtonTapped(View view) {
        gotoActivity(QrCodeScannerActivity.class);

    }
}
