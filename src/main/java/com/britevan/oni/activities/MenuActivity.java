/*
 * Main menu screen that sends taps on its entries to other screens and handles sign-out. Sign-out
 * opens a confirmation dialog that cannot be cancelled. Confirming calls logOut on a
 * LoginPresenter built for this activity and shows a loading indicator. onLogOutSuccess later
 * hides that indicator, clears the session and opens NurseLoginActivity as the only activity in a
 * fresh task. The receiver registration in onResume is paired with the unregister call in onPause.
 */
package com.britevan.oni.activities;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.britevan.oni.R;
import com.britevan.oni.presenters.LoginPresenter;

public class MenuActivity extends BaseActivity{
    private LinearLayout linearLayout;
    /**
     * A new instance is created each time the sign-out dialog opens, so this is null until the
     * user first taps sign-out.
     */
    private LoginPresenter loginPresenter;
    private TextView home,register,screening,dispense,signout,sorting,visitSickHome;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu);
        initControls();
    }

    private void initControls() {
        linearLayout = findViewById(R.id.linearLayout);
        home = findViewById(R.id.text_home);
        register = findViewById(R.id.text_register);
        screening = findViewById(R.id.text_screen);
        sorting = findViewById(R.id.text_sort);
        visitSickHome = findViewById(R.id.text_visit_home);
        dispense = findViewById(R.id.text_dispense);
        signout = findViewById(R.id.text_SignOut);

        signout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showConfirmDialog();
            }

            // Builds the dialog from confirmation_screen. setCancelable(false) stops the back key
            // and outside taps from closing it, so only OK or Cancel dismisses it.
            private void showConfirmDialog() {

                loginPresenter = new LoginPresenter(MenuActivity.this);
                View popupView = LayoutInflater.from(MenuActivity.this).inflate(R.layout.confirmation_screen, null);

                AlertDialog.Builder addAlertBuilder = new AlertDialog.Builder(MenuActivity.this);

                addAlertBuilder.setCancelable(false);

                addAlertBuilder.setView(popupView);
                final Dialog addAlertDialog = addAlertBuilder.create();
                // The window background is made transparent so only the inflated layout's own
                // background is drawn around the content.
                addAlertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                final TextView headData = popupView.findViewById(R.id.txtHeadData);
                final TextView head = popupView.findViewById(R.id.txtHead);
                Button btnOk = popupView.findViewById(R.id.btnOk);
                Button btnCancel = popupView.findViewById(R.id.btnCancel);

                addAlertDialog.show();




                btnOk.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Logout starts before the dialog closes, and the loading indicator stays
                        // up until onLogOutSuccess hides it.
                        loginPresenter.logOut();
                        showLoading(MenuActivity.this,
                                getResources().getString(R.string.logging_out));
                        addAlertDialog.dismiss();

                    }
                });

                btnCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        addAlertDialog.dismiss();

                    }
                });
            }

        });

        home.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                gotoFreshActivity(AppointmentListActivity.class);
            }
        });
        register.setOnClickListener(view -> gotoActivity(AddNewPatientActivity.class));
        // The settings and emergency entries are looked up inline because no field keeps them.
        findViewById(R.id.text_settings).setOnClickListener(view -> gotoActivity(SettingsActivity.class));
        findViewById(R.id.text_emergency).setOnClickListener(view -> gotoActivity(EmergencyActivity.class));

    }

    @Override
    protected void onResume() {
        super.onResume();
        // This registers on every resume and unregisters in onPause, so the two calls stay
        // balanced across pause and resume cycles.
        registerReceiver(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        unRegisterConnectionReceiver(this);
    }
    public void onScanQRButtonTapped(View view) {

    }
    @Override
    public void onLogOutSuccess(String status) {
        hideLoading();
        clearSessionDetails();
        Intent intent = new Intent(this, NurseLoginActivity.class);
        // CLEAR_TASK together with NEW_TASK empties the current task before the login screen
        // starts, so Back cannot return to the menu or to any screen opened from it.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }
}
