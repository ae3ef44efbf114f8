package com.britevan.oni.WebRtcUtils;

import android.app.Activity;
import android.util.Log;

/**
 * Logs a crash of any thread with the call screen that installed it, then hands it to the handler
 * that was installed before, so the process ends as it would have.
 */
public class UnhandledExceptionHandler implements Thread.UncaughtExceptionHandler {
    private final Activity activity;
    private final Thread.UncaughtExceptionHandler previousHandler;

    public UnhandledExceptionHandler(Activity activity) {
        this.activity = activity;
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        // Installed again on every call: skip an earlier one, so they do not chain up.
        previousHandler = current instanceof UnhandledExceptionHandler ? ((UnhandledExceptionHandler) current).previousHandler : current;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        Log.e("TiaMD ", "Uncaught exception in " + thread.getName() + " during " + activity.getLocalClassName(), throwable);
        if (previousHandler != null) {
            previousHandler.uncaughtException(thread, throwable);
        } else {
            throwable.printStackTrace();
        }
    }
}
