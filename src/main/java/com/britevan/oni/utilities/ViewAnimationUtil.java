package com.britevan.oni.utilities;

import android.view.View;

/**
 * Opens and closes a details section: expand leaves the view VISIBLE, collapse leaves it GONE.
 */
public class ViewAnimationUtil {

    public static void expand(View view) {
        view.setAlpha(0f);
        view.setVisibility(View.VISIBLE);
        view.animate().alpha(1f).setDuration(200).start();
    }

    public static void collapse(View view) {
        view.animate().cancel();
        view.setVisibility(View.GONE);
    }
}
