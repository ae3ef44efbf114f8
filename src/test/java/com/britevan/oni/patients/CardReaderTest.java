/*
 * Tests the card-reader screen's Verify and Skip paths against a stub server. The reader library
 * cannot open here, so cardRead uses reflection to fill the screen's private readData and
 * imgBitmap fields, then runs its private runnable, as a finished read would. Verify registers the
 * card only when the card number matches the picked appointment's patient: it sends the number,
 * allocation, user and photo, then finishes and opens history. A short record, a mismatched card
 * or an unwritable photo folder sends nothing. Each test picks its appointment through
 * PatientsSupport.pick before opening the screen.
 */
package com.britevan.oni.patients;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.TextView;

import com.britevan.oni.R;
import com.britevan.oni.Sessions.Session;
import com.britevan.oni.activities.PatientHistoryActivity;
import com.britevan.oni.activities.ThaiCardReaderActivity;
import com.britevan.oni.stub.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import java.lang.reflect.Field;

import static com.britevan.oni.TestSupport.next;
import static com.britevan.oni.TestSupport.waitFor;
import static com.britevan.oni.patients.PatientsSupport.await;
import static com.britevan.oni.patients.PatientsSupport.count;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J13 verify and J14 skip on the card-reader screen. The reader library refuses without a licence, so a test
 * hands the screen a card's text and photo the way its read callbacks do, then presses Verify.
 */
@RunWith(RobolectricTestRunner.class)
public class CardReaderTest {
    /** Arunee Thongdee's card: 23 '#'-parts, the last (the photo id) blank. */
    static final String ARUNEE = "1101700203451#นาง#อรุณี##ทองดี#Mrs.#Arunee##Thongdee#12#3##Soi 5#Huay Kaew#Suthep"
            + "#Mueang#Chiang Mai#2#25010402#Department of Provincial Administration#25650101#25730101#";
    /**
     * Replaced in each setUp, so requests counted by count() and await() belong to one test only.
     */
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = com.britevan.oni.TestSupport.server();
        PatientsSupport.loggedIn();
        // Both storage permissions are granted up front, so every test runs with storage access
        // already given.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    private static ThaiCardReaderActivity open() {
        return Robolectric.buildActivity(ThaiCardReaderActivity.class).setup().get();
    }

    /** What a finished read leaves in the screen: the card text, the photo, then the screen's own display step. */
    static void cardRead(ThaiCardReaderActivity screen, String text) throws Exception {
        set(screen, "readData", text);
        set(screen, "imgBitmap", Bitmap.createBitmap(96, 120, Bitmap.Config.ARGB_8888));
        // The runnable is read from the field when this runs, so open() must already have built
        // the screen. It has to run after the two sets above, since it displays whatever they
        // left.
        Field runnable = ThaiCardReaderActivity.class.getDeclaredField("runnable");
        runnable.setAccessible(true);
        ((Runnable) runnable.get(screen)).run();
    }

    /**
     * Always looks the field up on ThaiCardReaderActivity, whatever the target's class;
     * setAccessible is what lets a private field be written.
     */
    private static void set(Object target, String name, Object value) throws Exception {
        Field field = ThaiCardReaderActivity.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    private static String text(ThaiCardReaderActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void theLibraryRefusesWithoutALicenceAndVerifyRegistersTheCardThenOpensHistory() throws Exception {
        // A1001 is the appointment whose patient holds the number in ARUNEE, so Verify goes
        // through.
        PatientsSupport.pick(server, "A1001");
        ThaiCardReaderActivity screen = open();
        // Right after opening, the screen reports the library failure and hides Verify until a
        // card has been read.
        assertEquals(screen.getString(R.string.open_lib_failed), text(screen, R.id.tv_Result));
        assertEquals(View.GONE, screen.findViewById(R.id.btnVerify).getVisibility());

        cardRead(screen, ARUNEE);
        assertEquals("1101700203451", text(screen, R.id.idnumber));
        // The displayed name ends with the English given name and surname. The two spaces come
        // from the empty middle-name part between them.
        assertTrue(text(screen, R.id.tv_Result).endsWith("Arunee  Thongdee"));
        screen.findViewById(R.id.btnVerify).performClick();

        // Index 0 waits for the first patientRegistration request the stub receives.
        StubServer.Request sent = await(server, "patientRegistration", 0);
        assertEquals("1101700203451", sent.get("identification_number"));
        assertEquals("A1001", sent.get("allocation_id"));
        assertEquals("101", sent.get("user_id"));
        // The photo goes as a multipart part named file_upload[] and must not be empty.
        assertEquals("file_upload[]", sent.files.get(0).field);
        assertTrue(sent.files.get(0).bytes.length > 0);
        // Once the screen finishes, the next started activity must be history. The stub keeps the
        // uploaded photo as a URL under its files path.
        waitFor(screen::isFinishing);
        next(PatientHistoryActivity.class);
        assertTrue(server.data().getAsJsonArray("patient_registrations").get(0).getAsJsonObject()
                .get("photo").getAsString().startsWith(StubServer.BASE_URL + "files/"));
    }

    @Test
    public void anotherPatientsCardIsNotSent() throws Exception {
        // A1002 belongs to another patient, so ARUNEE's number does not match it.
        PatientsSupport.pick(server, "A1002");
        ThaiCardReaderActivity screen = open();
        cardRead(screen, ARUNEE);
        screen.findViewById(R.id.btnVerify).performClick();
        // Idling the main looper runs any posted work first, so the zero count and the empty
        // activity queue are final.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(0, count(server, "patientRegistration"));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void aCardRecordWithTooFewFieldsIsAFailedRead() throws Exception {
        PatientsSupport.pick(server, "A1001");
        ThaiCardReaderActivity screen = open();
        // This record splits into fewer parts than the 23 a full card has, so the display step
        // reports a failed read and leaves Verify hidden.
        cardRead(screen, "1101700203451######M#25010402##25650101#25730101#");
        assertEquals(screen.getString(R.string.read_data_failed), text(screen, R.id.tv_Result));
        assertEquals(View.GONE, screen.findViewById(R.id.btnVerify).getVisibility());
    }

    @Test
    public void skipOpensHistoryForTheAppointmentsPatient() {
        PatientsSupport.pick(server, "A1002");
        // The patient id is cleared first, so the check below shows that Skip sets it from the
        // appointment.
        Session.setPatientId("");
        ThaiCardReaderActivity screen = open();
        screen.findViewById(R.id.bt_skip).performClick();
        // peek leaves the intent queued, so next() can still take the history screen from it
        // below.
        Intent history = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        assertEquals("P202", history.getStringExtra("patient_id"));
        assertEquals("P202", Session.getPatientId());
        next(PatientHistoryActivity.class);
    }

    @Test
    public void aCardPhotoThatCannotBeWrittenIsReportedAndNotSent() throws Exception {
        PatientsSupport.pick(server, "A1001");
        ThaiCardReaderActivity screen = open();
        // A file stands where the photo's cache folder goes.
        assertTrue(new File(screen.getCacheDir(), "Test").createNewFile());
        cardRead(screen, ARUNEE);
        screen.findViewById(R.id.btnVerify).performClick();
        // The latest dialog must not be left showing after the failed write, and no registration
        // may be sent.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(screen.getString(R.string.image_not_saved), ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(0, count(server, "patientRegistration"));
    }
}
