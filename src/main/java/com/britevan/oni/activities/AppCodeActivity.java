/*
 * Takes an app code and asks LoginPresenter to fetch the app's resources for that code and the app
 * version. On success it stores the returned server, socket, TURN and certificate settings in
 * Session and DataManager. It then either starts a certificate download, or initialises
 * DataManager, restarts the socket connection and replaces itself with NurseLoginActivity.
 * downloadReceiver, registered only between onStart and onStop, runs those same final steps when a
 * download completes.
 */
package com.britevan.oni.activities;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.britevan.oni.R;
import com.britevan.oni.Sessions.Session;
import com.britevan.oni.app.TiaPerpheralApp;
import com.britevan.oni.models.AppData;
import com.britevan.oni.presenters.LoginPresenter;
import com.britevan.oni.retrofit.DataManager;
import com.britevan.oni.utilities.Utils;
import com.britevan.oni.views.LoginView;

/**
 * Implements LoginView so that loginPresenter reports back through onSuccessResource and onError.
 */
public class AppCodeActivity extends BaseActivity implements LoginView {
    private LoginPresenter loginPresenter;
    private BroadcastReceiver connectionReciever;
    private BottomSheetBehavior bottomSheetBehaviorOptions;
    private FrameLayout frameLayoutOptions;
    private CoordinatorLayout parentLayout;


    EditText edtTextData;
    Button btnContinue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_code);
        initViews();
    }

    /**
     * Builds connectionReciever and registers it for five socket status actions. Each action maps
     * to a type code: 0 and 1 (connected, reconnected) hide the sheet, and 2, 3 and 4 expand it.
     * Any action without a case, including socketConnectError, maps to -1 and leaves the sheet as
     * it is.
     */
    private void registerReceiver() {
        connectionReciever = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                Log.d("TiaMD ", "Call Fragment Broadcast Received" + action);
                final int type;
                switch (action) {
                    case "com.britevan.rapidresponzcph.Services.socketconnected":
                        type = 0;
                        break;
                    case "com.britevan.rapidresponzcph.Services.socketdisconnected":
                        type = 2;
                        break;
                    case "com.britevan.rapidresponzcph.Services.socketReconnected":
                        type = 1;
                        break;
                    case "com.britevan.rapidresponzcph.Services.socketReConnectError":
                        type = 4;
                        break;
                    case "connect_error":
                        type = 3;
                        break;

                    default:
                        type = -1;
                        break;
                }
                // For example, socketdisconnected gives type 2, so a collapsed sheet is set to
                // expanded. A sheet that is already expanded is left untouched.
                if (type == 0 || type == 1) {
                    bottomSheetBehaviorOptions.setState(BottomSheetBehavior.STATE_HIDDEN);
                } else if (type == 2 || type == 3 || type == 4) {
                    if (bottomSheetBehaviorOptions.getState() != BottomSheetBehavior.STATE_EXPANDED) {
                        bottomSheetBehaviorOptions.setState(BottomSheetBehavior.STATE_EXPANDED);
                    }
                }
            }
        };

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.britevan.rapidresponzcph.Services.socketconnected");
        intentFilter.addAction("com.britevan.rapidresponzcph.Services.socketdisconnected");
        intentFilter.addAction("com.britevan.rapidresponzcph.Services.socketReconnected");
        intentFilter.addAction("com.britevan.rapidresponzcph.Services.socketConnectError");
        intentFilter.addAction("com.britevan.rapidresponzcph.Services.socketReConnectError");
        registerReceiver(connectionReciever, intentFilter);
    }


    private void initViews() {
        loginPresenter = new LoginPresenter(this);
        edtTextData = findViewById(R.id.edtTextData);
        btnContinue = findViewById(R.id.btnContinue);
        // Prefills the field with the app code last stored in Session.
        edtTextData.setText(Session.getAppCode());

        btnContinue.setOnClickListener(view -> fetchResources(edtTextData.getText().toString()));

    }

    /**
     * The loading indicator stays up until onSuccessResource or onError hides it.
     */
    private void fetchResources(String appcode) {
        showLoading(this, getResources().getString(R.string.msg_please_wait));
        loginPresenter.fetchResources(appcode, Utils.getVersionName(AppCodeActivity.this));
    }

    @Override
    public void onSuccessResource(AppData appData, boolean isUpdated) {
        hideLoading();
        // The base and node URLs go to both Session and DataManager, while the socket, TURN and
        // certificate values go only to Session.
        Session.setBaseUrl(appData.getBaseUrl());
        DataManager.getDataManager().setUrl(appData.getBaseUrl());
        DataManager.getDataManager().setNodeUrl(appData.getBaseUrlNode());
        Session.setNodeUrl(appData.getBaseUrlNode());
        Session.setSocketUrl(appData.getSocketUrl());
        Session.setTurnUrl(appData.getTurnUrl());
        Session.setTurnPass(appData.getTurnPassword());
        Session.setTurnUName(appData.getTurnUsereName());
        Session.setCertificatePath(appData.getCertificatePath());

        // A certificate path that is set but not yet on the device is downloaded first, and init,
        // the socket connection and the login screen wait for downloadReceiver. Otherwise they run
        // now, after stopping any running intent service.
        if (!TextUtils.isEmpty(Session.getCertificatePath()) && !loginPresenter.isCertificateExistsOnLocal(Session.getCertificatePath())) {
            loginPresenter.downloadCertificate(Session.getCertificatePath());
        } else {
            DataManager.getDataManager().init();
            // The running service is stopped before setSocketConnection, and only if one has been
            // recorded.
            if (TiaPerpheralApp.intentService != null) {
                stopService(TiaPerpheralApp.intentService);
            }
            TiaPerpheralApp.getInstance().setSocketConnection();
            // finish removes this screen, so Back from the login screen does not return here.
            gotoFreshActivity(NurseLoginActivity.class);
            finish();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with the unregister in onStop. A download that completes while the screen is
        // stopped does not trigger the login step from here.
        registerReceiver(downloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }

    @Override
    protected void onStop() {
        super.onStop();
        unregisterReceiver(downloadReceiver);

    }

    /**
     * Runs init and the socket connection, then opens the login screen, for every completed-download
     * broadcast delivered while registered, whatever its download id.
     */
    BroadcastReceiver downloadReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context ctxt, Intent intent) {
            String action = intent.getAction();
            // The extra defaults to 0 when absent; the id is not compared with the certificate
            // download.
            long downloadId = intent.getLongExtra(
                    DownloadManager.EXTRA_DOWNLOAD_ID, 0);
            DataManager.getDataManager().init();
            if (TiaPerpheralApp.intentService != null) {
                stopService(TiaPerpheralApp.intentService);
            }
            TiaPerpheralApp.getInstance().setSocketConnection();
            gotoFreshActivity(NurseLoginActivity.class);
            finish();
        }
    };


    @Override
    public void onError(String errorMessage) {
        hideLoading();
        showToast(errorMessage);
    }
}
