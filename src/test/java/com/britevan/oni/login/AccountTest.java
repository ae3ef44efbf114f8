/*
 * Covers the side menu, sign-out, the settings screen and password change for a user who is
 * already logged in, using the stub server and, where a test needs it, the app's socket
 * connection. setUp stores a logged-in session through LoginSupport before any activity is built,
 * and tearDown disconnects the static socket so a connection from one test does not carry into the
 * next. Navigation is checked through the next activity the application was asked to start, read
 * with opened(). What reached the server is checked through the requests and socket events the
 * stub recorded, found with last().
 */
package com.britevan.oni.login;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.TextView;

import com.britevan.oni.Connectors.SocketConnection;
import com.britevan.oni.R;
import com.britevan.oni.Sessions.Session;
import com.britevan.oni.activities.AddNewPatientActivity;
import com.britevan.oni.activities.AppointmentListActivity;
import com.britevan.oni.activities.MenuActivity;
import com.britevan.oni.activities.NurseLoginActivity;
import com.britevan.oni.activities.PasswordChangeActivity;
import com.britevan.oni.activities.SettingsActivity;
import com.britevan.oni.stub.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static com.britevan.oni.TestSupport.waitFor;
import static com.britevan.oni.login.LoginSupport.last;
import static com.britevan.oni.login.LoginSupport.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** J5 menu, J6 sign out, J8 settings and J9 password change, for a logged-in user. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        // Points the session and data manager at the stub and stores the user id, session id and
        // name that a logged-in screen expects.
        server = com.britevan.oni.TestSupport.server();
        LoginSupport.loggedIn(LoginSupport.SESSION_ID);
    }

    @After
    public void tearDown() {
        // The socket connection is static, so it has to be closed after every test.
        SocketConnection.disconnect();
    }

    /**
     * Takes the next started intent off the application's queue and returns its class name, so
     * each call moves on to the following start; with nothing started, getComponent fails on null.
     */
    private static String opened() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void drawerIconOpensTheMenuWhoseItemsOpenTheirScreens() {
        // The settings screen is only the host of the drawer icon here; the menu is then built
        // directly instead of from the started intent.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.imgDrawerIcon).performClick();
        assertEquals(MenuActivity.class.getName(), opened());

        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
        menu.findViewById(R.id.text_home).performClick();
        assertEquals(AppointmentListActivity.class.getName(), opened());
        menu.findViewById(R.id.text_register).performClick();
        assertEquals(AddNewPatientActivity.class.getName(), opened());
        menu.findViewById(R.id.text_settings).performClick();
        assertEquals(SettingsActivity.class.getName(), opened());
    }

    @Test
    public void signOutAsksThenLogsOutOnServerAndSocket() {
        // The socket is started and its setUser event awaited first, so the later userLogout event
        // has a live connection to travel on.
        LoginSupport.startSocket();
        waitFor(() -> last(server, "setUser") != null);
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();

        // Cancel has to close the dialog and change nothing: no logout request, and the session id
        // is kept.
        menu.findViewById(R.id.text_SignOut).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.btnCancel).performClick();
        assertFalse(dialog.isShowing());
        assertNull(last(server, "logout"));
        assertEquals(LoginSupport.SESSION_ID, Session.getSessionId());

        // Confirming clears the session and user ids to empty strings and removes the session from
        // the stub's login_sessions. It also sends userLogout with the user id over the socket,
        // which arrives later and so is polled for.
        menu.findViewById(R.id.text_SignOut).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnOk).performClick();
        waitFor(() -> nextStarted() != null);
        assertEquals(NurseLoginActivity.class.getName(), opened());
        assertEquals("", Session.getSessionId());
        assertEquals("", Session.getUserId());
        assertFalse(server.data().getAsJsonObject("login_sessions").has(LoginSupport.SESSION_ID));
        waitFor(() -> last(server, "userLogout") != null);
        assertEquals(LoginSupport.USER_ID, last(server, "userLogout").get("user_id"));
    }

    @Test
    public void settingsStoreAndSendTheLocationAndOpenPasswordChange() {
        // The location is blanked first, so the label shows the not-entered text formatted into
        // the location string.
        Session.setLocation("");
        LoginSupport.startSocket();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        TextView location = settings.findViewById(R.id.txtLocation);
        assertEquals(settings.getString(R.string.location, settings.getString(R.string.not_entered_tap_to_enter_newone)), location.getText().toString());

        location.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edit_location)).setText(" ICU bed 4 ");
        dialog.findViewById(R.id.buttonSend).performClick();
        assertEquals("ICU bed 4", Session.getLocation());
        assertEquals(settings.getString(R.string.location, "ICU bed 4"), location.getText().toString());
        waitFor(() -> last(server, "updateCartLocation") != null);
        assertEquals(LoginSupport.USER_ID, last(server, "updateCartLocation").get("user_id"));
        assertEquals("ICU bed 4", last(server, "updateCartLocation").get("location"));

        settings.findViewById(R.id.txtChangePassword).performClick();
        assertEquals(PasswordChangeActivity.class.getName(), opened());
    }

    /**
     * Fills the three fields, presses change and returns the same screen.
     */
    private PasswordChangeActivity change(PasswordChangeActivity screen, String old, String pass, String confirm) {
        ((EditText) screen.findViewById(R.id.etOldPassChangePass)).setText(old);
        ((EditText) screen.findViewById(R.id.etNewPassChangePass)).setText(pass);
        ((EditText) screen.findViewById(R.id.etConfirmPassChangePass)).setText(confirm);
        screen.findViewById(R.id.btnChangePass).performClick();
        return screen;
    }

    /**
     * Returns the field's inline error as text, or null when none is set.
     */
    private static String error(PasswordChangeActivity screen, int id) {
        CharSequence error = ((EditText) screen.findViewById(id)).getError();
        return error == null ? null : error.toString();
    }

    @Test
    public void passwordChangeRefusesEmptyAndMismatchedFields() {
        PasswordChangeActivity screen = Robolectric.buildActivity(PasswordChangeActivity.class).setup().get();
        // Each case fills in the field that failed before, so the checks go in order: old
        // password, then new, then confirm, and a filled field loses its earlier error.
        change(screen, "", "new1", "new1");
        assertEquals(screen.getString(R.string.error_field_password), error(screen, R.id.etOldPassChangePass));
        change(screen, "ward3pass", "", "new1");
        assertNull(error(screen, R.id.etOldPassChangePass));
        assertEquals(screen.getString(R.string.error_field_new_password), error(screen, R.id.etNewPassChangePass));
        change(screen, "ward3pass", "new1", "");
        assertEquals(screen.getString(R.string.error_field_conf_password), error(screen, R.id.etConfirmPassChangePass));
        // A mismatch gives a toast instead of a field error, and none of the refused attempts
        // sends passwordChangeRequest.
        change(screen, "ward3pass", "new1", "new2");
        assertEquals(screen.getString(R.string.error_field_password_not_match), ShadowToast.getTextOfLatestToast());
        assertNull(last(server, "passwordChangeRequest"));
    }

    @Test
    public void passwordChangeChecksTheOldPasswordThenReturnsToLogin() {
        PasswordChangeActivity screen = Robolectric.buildActivity(PasswordChangeActivity.class).setup().get();
        // A wrong old password gets the server's message as a toast and opens nothing. The right
        // one stores the new password on the stub's first login user and returns to the login
        // screen.
        change(screen, "wrong", "n3w-pass", "n3w-pass");
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("The old password is wrong", ShadowToast.getTextOfLatestToast());
        assertNull(nextStarted());

        change(screen, "ward3pass", "n3w-pass", "n3w-pass");
        waitFor(() -> nextStarted() != null);
        assertEquals("Password changed", ShadowToast.getTextOfLatestToast());
        assertEquals(NurseLoginActivity.class.getName(), opened());
        assertEquals("n3w-pass", server.data().getAsJsonArray("login_users").get(0).getAsJsonObject().get("password").getAsString());
    }
}
