package com.britevan.oni.activities;

import android.os.Bundle;
import android.text.TextUtils;

import com.britevan.oni.Sessions.Session;
import com.britevan.oni.app.TiaPerpheralApp;
import com.britevan.oni.retrofit.DataManager;

/**
 * Launcher. Without a stored server it opens the app-code screen; otherwise it points DataManager
 * at the stored server, (re)starts the socket service and opens the login screen.
 */
public class SplashActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (TextUtils.isEmpty(Session.getBaseUrl())) {
            gotoFreshActivity(AppCodeActivity.class);
        } else {
            DataManager.getDataManager().init();
            // As on the app-code screen: a running service (e.g. one a server logout disconnected)
            // is stopped, so the new one connects again.
            if (TiaPerpheralApp.intentService != null) {
                stopService(TiaPerpheralApp.intentService);
            }
            TiaPerpheralApp.getInstance().setSocketConnection();
            gotoFreshActivity(NurseLoginActivity.class);
        }
        finish();
    }
}
