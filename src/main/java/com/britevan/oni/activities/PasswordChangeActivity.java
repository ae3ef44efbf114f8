/*
 * Validates a three-field password form and passes the old and new passwords to PassWordPresenter,
 * but only while the network is reported online. The checks run in a fixed order and stop at the
 * first failure, which is shown as a field error or a toast. The presenter's replies arrive
 * through onSuccessChange and onError, which decide whether the screen stays open or restarts at
 * login.
 */
package com.britevan.oni.activities;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.android.material.navigation.NavigationView;
import com.britevan.oni.R;
import com.britevan.oni.Sessions.Session;
import com.britevan.oni.app.TiaPerpheralApp;
import com.britevan.oni.presenters.PassWordPresenter;
import com.britevan.oni.utilities.Utils;
import com.britevan.oni.views.PasswordView;

/**
 * Change-password screen. On success it opens NurseLoginActivity with the task cleared. A "Please
 * login" error clears the session the same way.
 */
public class PasswordChangeActivity extends BaseActivity
        implements
        NavigationView.OnNavigationItemSelectedListener,
        PasswordView {


    private EditText mOldPasswordView,mNewPasswordView,mConfirmPasswordView;
    private PassWordPresenter passWordPresenter;
    private LinearLayout layoutBack;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_bar_password_change);
        setToolBar(getResources().getString(R.string.change_password));
        setNavigationDrawer();
        initConnectionStatusViews();
        // Records this screen in a static application field.
        TiaPerpheralApp.currentActivity=this;
        mOldPasswordView = findViewById(R.id.etOldPassChangePass);
        // Each field keeps the default typeface while the transformation method masks its
        // characters as dots.
        mOldPasswordView.setTypeface(Typeface.DEFAULT);
        mOldPasswordView.setTransformationMethod(new PasswordTransformationMethod());

        mNewPasswordView = findViewById(R.id.etNewPassChangePass);
        mNewPasswordView.setTypeface(Typeface.DEFAULT);
        mNewPasswordView.setTransformationMethod(new PasswordTransformationMethod());

        mConfirmPasswordView = findViewById(R.id.etConfirmPassChangePass);
        mConfirmPasswordView.setTypeface(Typeface.DEFAULT);
        mConfirmPasswordView.setTransformationMethod(new PasswordTransformationMethod());
        passWordPresenter = new PassWordPresenter(this);
        Button changePasswordButton =  findViewById(R.id.btnChangePass);
        changePasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changePasswordAction();
            }
        });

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

    private void changePasswordAction() {
        // Errors from a previous attempt are cleared first, so only the current failure is marked.
        mOldPasswordView.setError(null);
        mNewPasswordView.setError(null);
        mConfirmPasswordView.setError(null);

        String oldPass = mOldPasswordView.getText().toString();
        String newPass = mNewPasswordView.getText().toString();
        String confirmPass = mConfirmPasswordView.getText().toString();

        // When offline, no field is validated; a long toast appears and nothing is sent.
        if (Utils.isNetworkOnline(this)) {
            boolean cancel = false;
            View focusView = null;
            // Only the first failing check is reported. With old 'a', new empty and confirm empty,
            // only the new-password field gets an error and focus. TextUtils.isEmpty counts a
            // field that holds only spaces as filled.
            if (TextUtils.isEmpty(oldPass)) {
                mOldPasswordView.setError(getString(R.string.error_field_password));
                focusView = mOldPasswordView;
                cancel = true;
            } else if (TextUtils.isEmpty(newPass)) {
                mNewPasswordView.setError(getString(R.string.error_field_new_password));
                focusView = mNewPasswordView;
                cancel = true;
            } else if (TextUtils.isEmpty(confirmPass)) {
                mConfirmPasswordView.setError(getString(R.string.error_field_conf_password));
                focusView = mConfirmPasswordView;
                cancel = true;
            } else if (!newPass.equals(confirmPass)) {
                Toast.makeText(TiaPerpheralApp.appContext,
                        getString(R.string.error_field_password_not_match),
                        Toast.LENGTH_SHORT).show();
                cancel = true;
            }
            if (cancel) {
                if (focusView != null) {
                    focusView.requestFocus();
                }
            } else {
                passWordPresenter.changePassWord(oldPass, newPass);
            }
        } else {
            Toast.makeText(getApplicationContext(),
                    getString(R.string.error_no_internet_connection),
                    Toast.LENGTH_LONG).show();
        }


    }

    @Override
    public void onSuccessChange(String response) {
        // The toast shows the response string passed in by the presenter.
        Toast.makeText(TiaPerpheralApp.appContext, response,Toast.LENGTH_SHORT).show();
        finish();
        Intent intent = new Intent(this,NurseLoginActivity.class);
        // CLEAR_TASK with NEW_TASK makes login the only activity. NEW_TASK is also what allows an
        // application context, rather than an activity, to start it.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        TiaPerpheralApp.appContext.startActivity(intent);
        finish();
    }


    @Override
    public void onError(String errorMessage) {
        // An empty message shows no toast but is still checked for 'Please login'.
        if(!errorMessage.isEmpty()){
            Toast.makeText(TiaPerpheralApp.appContext,errorMessage,Toast.LENGTH_SHORT).show();
        }
        // This is a case-sensitive substring match, so any message containing exactly this phrase
        // forces a logout.
        if(errorMessage.contains("Please login"))
            logoutActions();

    }

    private void logoutActions() {
        // The session is cleared before the login screen starts, so login opens without the old
        // session.
        Session.clearSessionDetails();
        Intent intent = new Intent(this, NurseLoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        TiaPerpheralApp.appContext.startActivity(intent);
        finish();
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Returning false tells the navigation view not to show the tapped item as selected; the
        // item is otherwise ignored here.
        return false;
    }


}
