/*
 * Stand-in for com.nabinbhandari.android:permissions (3.x) PermissionHandler, which the reader
 * library (rd.nalib.NA) was written against under the package name "permissions". That
 * artifact is not served (it was only on JCenter), so this small replacement is used instead.
 */
package permissions;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;

/**
 * What Permissions.check reports: onGranted when every permission asked for is held,
 * onDenied with the ones that were refused.
 */
public abstract class PermissionHandler {

    public abstract void onGranted();

    public void onDenied(Context context, ArrayList<String> deniedPermissions) {
        Log.d("Permissions", "Denied: " + deniedPermissions);
    }
}
