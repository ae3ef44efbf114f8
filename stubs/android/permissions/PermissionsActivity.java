/*
 * Stand-in for com.nabinbhandari.android:permissions (3.x) PermissionsActivity: the invisible
 * screen that asks for the permissions Permissions.check found missing. Like the original, it
 * must be declared in the manifest: <activity android:name="permissions.PermissionsActivity"/>.
 */
package permissions;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.util.ArrayList;

public class PermissionsActivity extends Activity {
    static final String EXTRA_PERMISSIONS = "permissions";
    private static final int REQUEST = 6937;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ArrayList<String> permissions = getIntent().getStringArrayListExtra(EXTRA_PERMISSIONS);
        requestPermissions(permissions.toArray(new String[0]), REQUEST);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        ArrayList<String> denied = new ArrayList<>();
        for (int i = 0; i < permissions.length; i++) {
            if (i >= grantResults.length || grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                denied.add(permissions[i]);
            }
        }
        PermissionHandler handler = Permissions.pendingHandler;
        Permissions.pendingHandler = null;
        finish();
        if (handler == null) {
            return;
        }
        // The library reports permissions refused for good through separate blocked callbacks;
        // here every refusal goes to onDenied.
        if (denied.isEmpty()) {
            handler.onGranted();
        } else {
            handler.onDenied(getApplicationContext(), denied);
        }
    }
}
