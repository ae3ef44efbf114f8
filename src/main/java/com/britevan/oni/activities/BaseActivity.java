/*
 * Shared plumbing for the app's screens: toolbar title, drawer icon action, a single
 * non-cancelable loading dialog, toasts, fragment and activity navigation, logout, and a colored
 * socket-connection indicator. onResume and onPause record the foreground screen and a running
 * flag in shared static state. The indicator needs initConnectionStatusViews to find its view and
 * show the current state, and registerReceiver to keep it updated from socket broadcasts.
 * unRegisterConnectionReceiver must get the same activity that was registered.
 */
package com.britevan.oni.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.britevan.oni.Connectors.SocketConnection;
import com.britevan.oni.R;
import com.britevan.oni.Sessions.Session;
import com.britevan.oni.app.TiaPerpheralApp;
import com.britevan.oni.views.LoginView;

/**
 * Base of the app's screens: toolbar and drawer icon, loading dialog, toasts, navigation, and the
 * socket connection status shown on screens that hold the status views.
 */
public class BaseActivity extends AppCompatActivity implements LoginView {
    private ProgressDialog progressDialog;
    private BroadcastReceiver connectionReceiver;
    private ImageView indicationImage;

    @Override
    protected void onResume() {
        super.onResume();
        // Each resumed screen overwrites the app-wide current activity; onPause clears only the
        // running flag, not this reference.
        TiaPerpheralApp.currentActivity = this;
        Session.setIsRunning(true);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Session.setIsRunning(false);
    }

    public void setToolBar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        // The toolbar becomes the action bar only once, so later calls leave it as it is. Its
        // built-in title is hidden because the layout's own title view shows the title.
        if (toolbar != null && getSupportActionBar() == null) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }
    }

    public void setToolBar(String title) {
        setToolBar();
        // The activity title is set as well as the custom title view, which a layout may lack.
        setTitle(title);
        TextView toolbarTitle = findViewById(R.id.toolbar_title);
        if (toolbarTitle != null) {
            toolbarTitle.setText(title);
        }
    }

    public void setNavigationDrawer() {
        // This method and setBackNavigation attach to the same icon, so whichever runs last
        // decides what a tap does.
        ImageView drawerIcon = findViewById(R.id.imgDrawerIcon);
        if (drawerIcon != null) {
            drawerIcon.setOnClickListener(view -> startActivity(new Intent(this, MenuActivity.class)));
        }
    }

    public void setBackNavigation() {
        ImageView drawerIcon = findViewById(R.id.imgDrawerIcon);
        if (drawerIcon != null) {
            drawerIcon.setOnClickListener(view -> onBackPressed());
        }
    }

    public void showLoading(Context context, String message) {
        // Any dialog already showing is dismissed first, so only one is tracked and hideLoading
        // can close it. The user cannot cancel it.
        hideLoading();
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(message);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    /**
     * Safe when nothing is showing, and from a worker thread (Dialog.dismiss posts to the UI thread).
     */
    public void hideLoading() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    public void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    public void replaceFragment(int container, Fragment fragment, String tag, boolean addToBackStack) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(container, fragment, tag);
        // The same tag names both the fragment and its back-stack entry.
        if (addToBackStack) {
            transaction.addToBackStack(tag);
        }
        transaction.commit();
    }

    public void gotoActivity(Class<?> cls) {
        startActivity(new Intent(this, cls));
    }

    public void gotoFreshActivity(Class<?> cls) {
        Intent intent = new Intent(this, cls);
        // NEW_TASK with CLEAR_TASK finishes the existing task, so Back cannot return to earlier
        // screens.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    public void clearSessionDetails() {
        // Local session data is cleared and the user id emptied before the socket logs out.
        Session.clearSessionDetails();
        Session.clearSession();
        Session.setUserId("");
        SocketConnection.socketLogout();
    }

    public void initConnectionStatusViews() {
        indicationImage = findViewById(R.id.indicationImage);
        // Shows the state at this moment; later changes reach the indicator only through the
        // receiver from registerReceiver.
        showConnectionStatus(SocketConnection.isConnected());
    }

    private void showConnectionStatus(boolean connected) {
        // Layouts without the indicator view are skipped.
        if (indicationImage != null) {
            indicationImage.setColorFilter(ContextCompat.getColor(this, connected ? R.color.connected : R.color.disconnected));
        }
    }

    public void registerReceiver(Activity activity) {
        connectionReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // Connected or reconnected gives the connected color; disconnected, connect error
                // and reconnect error give the disconnected color.
                showConnectionStatus("com.britevan.rapidresponzcph.Services.socketconnected".equals(action)
                        || "com.britevan.rapidresponzcph.Services.socketReconnected".equals(action));
            }
        };
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.britevan.rapidresponzcph.Services.socketconnected");
        intentFilter.addAction("com.britevan.rapidresponzcph.Services.socketdisconnected");
        intentFilter.addAction("com.britevan.rapidresponzcph.Services.socketReconnected");
        intentFilter.addAction("com.britevan.rapidresponzcph.Services.socketConnectError");
        intentFilter.addAction("com.britevan.rapidresponzcph.Services.socketReConnectError");
        activity.registerReceiver(connectionReceiver, intentFilter);
    }

    public void unRegisterConnectionReceiver(Activity activity) {
        // A second call, or a call before registering, does nothing.
        if (connectionReceiver != null) {
            activity.unregisterReceiver(connectionReceiver);
            connectionReceiver = null;
        }
    }

    @Override
    public void onError(String message) {
        // A login error closes any loading dialog before the message is shown.
        hideLoading();
        showToast(message);
    }
}
