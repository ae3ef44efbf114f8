/*
 * Stand-in for com.nabinbhandari.android:permissions (3.x) Permissions, which the reader
 * library (rd.nalib.NA) was written against under the package name "permissions". That
 * artifact is not served (it was only on JCenter), so this small replacement is used instead.
 * It asks without a rationale or settings dialog; Options keeps the titles callers pass.
 */
package permissions;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Process;

import java.util.ArrayList;

public class Permissions {

    public static class Options {
        String settingsDialogTitle;
        String rationaleDialogTitle;

        public Options setSettingsDialogTitle(String title) {
            settingsDialogTitle = title;
            return this;
        }

        public Options setRationaleDialogTitle(String title) {
            rationaleDialogTitle = title;
            return this;
        }
    }

    // the handler of the request PermissionsActivity is answering
    static PermissionHandler pendingHandler;

    /**
     * When every permission is already held, handler.onGranted() runs at once on the calling
     * thread. Otherwise PermissionsActivity asks for the missing ones and reports the answer.
     */
    public static void check(Context context, String[] permissions, String rationale, Options options,
                             PermissionHandler handler) {
        ArrayList<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (context.checkPermission(permission, Process.myPid(), Process.myUid())
                    != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            handler.onGranted();
            return;
        }
        pendingHandler = handler;
        Intent intent = new Intent(context, PermissionsActivity.class)
                .putExtra(PermissionsActivity.EXTRA_PERMISSIONS, missing)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
