package com.britevan.oni.vitals;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.britevan.oni.Sessions.Session;
import com.britevan.oni.retrofit.DataManager;
import com.britevan.oni.stub.StubServer;

import static org.robolectric.Shadows.shadowOf;

/** Reading the vitals screens as a user sees them. */
final class VitalsScreens {
    private VitalsScreens() {
    }

    /** Technician 101 (stubs/server/data/login.json) logged in, as login leaves the session. */
    static void loggedIn() {
        Session.setBaseUrl(StubServer.BASE_URL);
        DataManager.getDataManager().setUrl(StubServer.BASE_URL);
        Session.setUserId("101");
        Session.setSessionId("S-0101-0001");
    }

    /** The texts on the screen, laid out at a phone's size, in order and separated by single spaces. */
    static String shown(Activity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        View screen = activity.getWindow().getDecorView();
        screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 480, 1600);
        StringBuilder text = new StringBuilder();
        collect(screen, text);
        return text.toString().trim();
    }

    /** The list row that shows the text. */
    static View row(ViewGroup list, String text) {
        shown((Activity) list.getContext());
        for (int i = 0; i < list.getChildCount(); i++) {
            StringBuilder rowText = new StringBuilder();
            collect(list.getChildAt(i), rowText);
            if (rowText.toString().contains(text)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row shows " + text);
    }

    private static void collect(View view, StringBuilder text) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            text.append(((TextView) view).getText()).append(' ');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }
}
