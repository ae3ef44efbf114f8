/*
 * Drives the QR scanner and the ID-card verification screen under Robolectric against the stub
 * server: scan results, the hidden logo taps and the card-verify request. No camera or card reader
 * runs here. Scans are passed straight to handleResult, and a card read is planted in the
 * verification screen's private fields with ReflectionHelpers before its runnable is run by hand.
 * Private fields of the scanner view are read the same way to see whether scanning resumed with
 * the same handler and camera. tearDown disconnects any socket a test opened.
 */
package com.britevan.oni.login;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.HandlerThread;
import android.os.Looper;
import android.widget.TextView;

import com.britevan.oni.Connectors.SocketConnection;
import com.britevan.oni.R;
import com.britevan.oni.Sessions.Session;
import com.britevan.oni.activities.AppCodeActivity;
import com.britevan.oni.activities.AppointmentListActivity;
import com.britevan.oni.activities.QRCodeAuthenticateActivity;
import com.britevan.oni.activities.QrCodeScannerActivity;
import com.britevan.oni.stub.StubServer;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static com.britevan.oni.TestSupport.waitFor;
import static com.britevan.oni.login.LoginSupport.last;
import static com.britevan.oni.login.LoginSupport.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getField;
import static org.robolectric.util.ReflectionHelpers.setField;

/** J3 QR login and J4 ID-card login, against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = com.britevan.oni.TestSupport.server();
        // Only the server URLs are stored here; no user or session is set.
        LoginSupport.serverStored();
    }

    @After
    public void tearDown() {
        SocketConnection.disconnect();
    }

    /** The scanner screen, which asks for the camera (no camera runs here) before it scans. */
    private QrCodeScannerActivity scanner() {
        // Without granted permissions the scanner starts the permission request. Reading it also
        // takes that start off the queue, so later nextStarted calls see only what the test itself
        // triggered.
        QrCodeScannerActivity scanner = Robolectric.buildActivity(QrCodeScannerActivity.class).setup().get();
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
        return scanner;
    }

    private QrCodeScannerActivity scan(String text) {
        QrCodeScannerActivity scanner = scanner();
        // The decoded text is wrapped in a zxing Result, the form the scanner's handleResult
        // takes.
        scanner.handleResult(new Result(text, null, null, BarcodeFormat.QR_CODE));
        return scanner;
    }

    @Test
    public void knownCodeOpensTheIdCardScreenForItsUser() {
        // A code the stub knows leads to the ID-card screen, with that user's id in the userId
        // extra, and the scanner finishes.
        QrCodeScannerActivity scanner = scan("ONI-NURSE-0002");
        waitFor(() -> nextStarted() != null);
        Intent next = nextStarted();
        assertEquals(QRCodeAuthenticateActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("2", next.getStringExtra("userId"));
        assertTrue(scanner.isFinishing());
    }

    @Test
    public void unknownCodeShowsTheServerErrorAndScansAgain() {
        QrCodeScannerActivity scanner = scan("SOMEONE-ELSE");
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Invalid QR code", ShadowToast.getTextOfLatestToast());
        assertNull(nextStarted());
        // The scanner view's result handler is the activity again, which shows scanning resumed
        // after the failed lookup.
        assertSame(scanner, getField(getField(scanner, "mScannerView"), "mResultHandler"));
    }

    @Test
    public void unknownCodeScansAgainWithTheCameraAlreadyOpen() {
        // With permissions already granted, the scanner opens the camera on its own handler
        // thread; the test waits for the camera wrapper and keeps a reference to it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        QrCodeScannerActivity scanner = Robolectric.buildActivity(QrCodeScannerActivity.class).setup().get();
        Object view = getField(scanner, "mScannerView");
        waitFor(() -> getField(view, "mCameraWrapper") != null);
        Object camera = getField(view, "mCameraWrapper");

        scanner.handleResult(new Result("SOMEONE-ELSE", null, null, BarcodeFormat.QR_CODE));
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        // The camera thread's looper and then the main looper are idled, so pending restart work
        // has run before the checks.
        shadowOf(((HandlerThread) getField(view, "mCameraHandlerThread")).getLooper()).idle();
        shadowOf(Looper.getMainLooper()).idle();
        // A device opens its camera once: the open one previews again for the next scan.
        assertSame(camera, getField(view, "mCameraWrapper"));
        assertSame(scanner, getField(view, "mResultHandler"));
    }

    @Test
    public void eightTapsOnTheLogoOpenTheAppCodeScreen() {
        QrCodeScannerActivity scanner = scanner();
        // Seven taps open nothing; the eighth opens the app-code screen.
        for (int i = 0; i < 7; i++) {
            scanner.findViewById(R.id.imgLogo).performClick();
        }
        assertNull(nextStarted());
        scanner.findViewById(R.id.imgLogo).performClick();
        assertEquals(AppCodeActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    /** The ID-card screen for user 1 (card 1103700012345), given a card read as the library's callbacks hand it over. */
    private QRCodeAuthenticateActivity cardRead(String idNumber) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The screen is opened for user 1 through the same userId extra the scanner passes on.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), QRCodeAuthenticateActivity.class).putExtra("userId", "1");
        QRCodeAuthenticateActivity screen = Robolectric.buildActivity(QRCodeAuthenticateActivity.class, intent).setup().get();
        TextView result = screen.findViewById(R.id.tv_Result);
        // The reader library refuses without a licence; the card read below stands for what it would return.
        assertEquals(screen.getString(R.string.open_lib_failed), result.getText().toString());
        // readData gets a '#'-separated record whose first field is idNumber, and imgBitmap gets a
        // small blank photo. Running the screen's runnable and idling the main looper then shows
        // them as a completed read would.
        setField(screen, "readData", idNumber + "#นาย#สมชาย##ใจดี#Mr.#Somchai##Jaidee#1#Moo 2#-#-#Rama 4#Pathum Wan#Pathum Wan#Bangkok#M#19850312#-#20200101#20290311#0100");
        setField(screen, "imgBitmap", Bitmap.createBitmap(8, 10, Bitmap.Config.ARGB_8888));
        ((Runnable) getField(screen, "runnable")).run();
        shadowOf(Looper.getMainLooper()).idle();
        // The ID field shows idNumber, and the result text ends with the name taken from the
        // record.
        assertEquals(idNumber, ((TextView) screen.findViewById(R.id.card_reader_id)).getText().toString());
        assertTrue(result.getText().toString().endsWith("Somchai  Jaidee"));
        return screen;
    }

    @Test
    public void verifyWithTheUsersCardLogsInAndSetsTheSocketUser() {
        // The socket is started before verifying, so the setUser event sent after login can be
        // checked.
        LoginSupport.startSocket();
        cardRead("1103700012345").findViewById(R.id.btnVerify).performClick();
        waitFor(() -> nextStarted() != null);
        assertEquals(AppointmentListActivity.class.getName(), nextStarted().getComponent().getClassName());

        // The verify request carries the card number and one uploaded file. Afterwards the session
        // holds user 101, the server's location, a session id the stub has recorded for that user,
        // and a technician image.
        StubServer.Request verify = last(server, "verifyUserId");
        assertEquals("1103700012345", verify.get("verifyId"));
        assertEquals(1, verify.files.size());
        assertEquals("101", Session.getUserId());
        assertEquals("Ward 3", Session.getLocation());
        assertEquals("101", server.data().getAsJsonObject("login_sessions").get(Session.getSessionId()).getAsString());
        assertNotNull(Session.getTechnicianImage());
        // setUser arrives over the socket with the new session id and code "100".
        waitFor(() -> last(server, "setUser") != null);
        assertEquals(Session.getSessionId(), last(server, "setUser").get("session_id"));
        assertEquals("100", last(server, "setUser").get("code"));
    }

    @Test
    public void verifyWithAnotherCardShowsTheServerError() {
        // A card number that does not match user 1 gets the server's message as a toast, starts
        // nothing and leaves the session id empty.
        QRCodeAuthenticateActivity screen = cardRead("3100500098765");
        screen.findViewById(R.id.btnVerify).performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("The ID card does not belong to this user", ShadowToast.getTextOfLatestToast());
        assertNull(nextStarted());
        assertEquals("", Session.getSessionId());
    }

    @Test
    public void aCardPhotoThatCannotBeWrittenIsReportedAndNotSent() throws Exception {
        QRCodeAuthenticateActivity screen = cardRead("1103700012345");
        // A file stands where the photo's cache folder goes.
        assertTrue(new File(screen.getCacheDir(), "Test").createNewFile());
        // Verifying now fails while saving the photo: a toast reports it, the latest dialog is no
        // longer showing, and no verifyUserId request is made.
        screen.findViewById(R.id.btnVerify).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(screen.getString(R.string.image_not_saved), ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertNull(last(server, "verifyUserId"));
    }
}
