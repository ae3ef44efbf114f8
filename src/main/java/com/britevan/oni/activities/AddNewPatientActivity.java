/*
 * Opens the registration screen, whose three buttons lead to manual entry, card reading or QR
 * scanning.
 */
package com.britevan.oni.activities;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;

import com.britevan.oni.R;

public class AddNewPatientActivity extends BaseActivity {

    private Button manual;
    private Button readCard;
    private Button scanQR;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_new_patient);
        setToolBar(getResources().getString(R.string.add_new_patient));
        setNavigationDrawer();
        initControls();
    }

    /**
     * Card reading and QR scanning both receive an "action" extra of "registration". The manual
     * screen is opened with no extras.
     */
    private void initControls() {
        readCard = findViewById(R.id.btn_read_card);
        scanQR = findViewById(R.id.btn_scanQR);
        manual = findViewById(R.id.btn_manual);

        manual.setOnClickListener(view -> {
            Intent intent = new Intent(this, ManualRegistrationActivity.class);
            startActivity(intent);
        });

        readCard.setOnClickListener(view -> {
            Intent intent = new Intent(this, ThaiCardReaderActivity.class);
            intent.putExtra("action", "registration");
            startActivity(intent);
        });

        scanQR.setOnClickListener(view -> {
            Intent intent = new Intent(this, QrCodeScannerActivity.class);
            intent.putExtra("action", "registration");
            startActivity(intent);
        });
    }

}
