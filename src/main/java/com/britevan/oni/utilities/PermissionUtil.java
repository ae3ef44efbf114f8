/*
 * Builds a two-step chain: with(activity) gives a checker that can also create a request holding
 * the permissions and the action, and ask sends that request under a code it stores. The stored
 * code lets one activity forward every result to several request objects, each reacting only to
 * its own.
 */
package com.britevan.oni.utilities;

import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * Runtime permissions: checks what the screen holds, asks for the rest and runs the given action
 * once all of them are granted. The screen forwards onRequestPermissionsResult to the request.
 */
public class PermissionUtil {

    public static PermissionObject with(Activity activity) {
        return new PermissionObject(activity);
    }

    public static class PermissionObject {
        private final Activity activity;

        PermissionObject(Activity activity) {
            this.activity = activity;
        }

        public boolean has(String permission) {
            return ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
        }

        /**
         * Nothing is asked yet; call ask on the returned object.
         */
        public PermissionRequestObject request(String[] permissions, Runnable onAllGranted) {
            return new PermissionRequestObject(activity, permissions, onAllGranted);
        }
    }

    public static class PermissionRequestObject {
        private final Activity activity;
        private final String[] permissions;
        private final Runnable onAllGranted;
        /**
         * Zero until ask runs, so a result arriving before ask is matched against 0.
         */
        private int requestCode;

        PermissionRequestObject(Activity activity, String[] permissions, Runnable onAllGranted) {
            this.activity = activity;
            this.permissions = permissions;
            this.onAllGranted = onAllGranted;
        }

        public PermissionRequestObject ask(int requestCode) {
            this.requestCode = requestCode;
            ActivityCompat.requestPermissions(activity, permissions, requestCode);
            return this;
        }

        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            // An empty result array means the request was interrupted, so nothing runs.
            if (requestCode != this.requestCode || grantResults.length == 0) {
                return;
            }
            // One denial ends it quietly; nothing reports the refusal.
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
            }
            onAllGranted.run();
        }
    }
}
