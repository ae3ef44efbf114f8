/*
 * Drives the three ways of registering a new patient against the stub server: the manual form, a
 * card read handed to ThaiCardReaderActivity, and a scanned QR code. Each successful route picks a
 * doctor and submits. historyOpened then checks the history screen that the booking opens and what
 * its save sends. appointmentList confirms that the new patient appears in the technician's list.
 * The refusal cases check the toast and that no activity starts; where the test asserts it, they
 * also check that no booking request reaches the server.
 */
package com.britevan.oni.registration;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.britevan.oni.R;
import com.britevan.oni.Sessions.Session;
import com.britevan.oni.Widgets.QuestionView;
import com.britevan.oni.activities.AddNewPatientActivity;
import com.britevan.oni.activities.CardReaderRegisterActivity;
import com.britevan.oni.activities.HomeActivity;
import com.britevan.oni.activities.ManualRegistrationActivity;
import com.britevan.oni.activities.MenuActivity;
import com.britevan.oni.activities.PatientHistoryActivity;
import com.britevan.oni.activities.QRCodeRegistrationActivity;
import com.britevan.oni.activities.QrCodeScannerActivity;
import com.britevan.oni.activities.ThaiCardReaderActivity;
import com.britevan.oni.models.Appointment;
import com.britevan.oni.presenters.AppointmentListPresenter;
import com.britevan.oni.retrofit.DataManager;
import com.britevan.oni.stub.StubServer;
import com.britevan.oni.views.AppointmentsView;
import com.google.gson.JsonArray;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;

import static com.britevan.oni.TestSupport.next;
import static com.britevan.oni.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J21: a new patient registered by the manual form, by ID card and by QR code, then booked with a doctor. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {
    /** Somsak Jaidee's card as the reader library hands it over: 23 '#'-parts. */
    private static final String SOMSAK = "3100100456781#นาย#สมศักดิ์##ใจดี#Mr#Somsak##Jaidee#45#1##Soi 3#Huay Kaew"
            + "#Chang Phueak#Mueang#Chiang Mai#1#25200515#Department of Provincial Administration#25640301#25720301#";
    /**
     * An XML barcode payload with a uid, a name, address parts and a day/month/year dob; the QR
     * test expects those address parts joined by newlines and the dob sent as 1986-03-05.
     */
    private static final String PRIYA = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><PrintLetterBarcodeData uid=\"482910375566\""
            + " name=\"Priya Nair\" gender=\"F\" yob=\"1986\" house=\"12\" street=\"MG Road\" dist=\"Kochi\" state=\"Kerala\""
            + " pc=\"682001\" dob=\"05/03/1986\"/>";
    /**
     * Set in setUp from TestSupport.server(); its received list holds the requests the screens
     * made, which last() searches and the bad-QR test expects to be empty.
     */
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = com.britevan.oni.TestSupport.server();
        // Both Session and the retrofit DataManager get the stub's base URL, so code that reads
        // either one reaches the stub.
        Session.setBaseUrl(StubServer.BASE_URL);
        DataManager.getDataManager().setUrl(StubServer.BASE_URL);
        // Sets the user and session ids that a login would leave, without going through the login
        // screen.
        Session.setUserId("101");
        Session.setSessionId("S-0101-0001");
        // Grants the storage, camera and location permissions before any screen is built, so no
        // permission request interrupts a flow.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /**
     * Reaches the form as a user does: register on the menu, then manual on the add-patient
     * screen; next() takes the activity that the previous click started.
     */
    private ManualRegistrationActivity manualForm() {
        Robolectric.buildActivity(MenuActivity.class).setup().get().findViewById(R.id.text_register).performClick();
        next(AddNewPatientActivity.class).findViewById(R.id.btn_manual).performClick();
        ManualRegistrationActivity screen = next(ManualRegistrationActivity.class);
        // The questions are filled in asynchronously, and answer() addresses them by position 0 to
        // 6, so it waits until all seven question views are present.
        waitFor(() -> form(screen).getChildCount() == 7);
        return screen;
    }

    private static LinearLayout form(ManualRegistrationActivity screen) {
        return screen.findViewById(R.id.formLayout);
    }

    /** Types or ticks the answer of the form's question at that place. */
    private static void answer(ManualRegistrationActivity screen, int question, String value) {
        // Each QuestionView holds its input as child 1. An EditText gets the text directly;
        // anything else is cast to a RadioGroup and each button whose label equals value is
        // clicked, so no match clicks nothing.
        QuestionView<?> view = (QuestionView<?>) form(screen).getChildAt(question);
        if (view.getChildAt(1) instanceof EditText) {
            ((EditText) view.getChildAt(1)).setText(value);
            return;
        }
        RadioGroup group = (RadioGroup) view.getChildAt(1);
        for (int i = 0; i < group.getChildCount(); i++) {
            if (((RadioButton) group.getChildAt(i)).getText().toString().equals(value)) {
                group.getChildAt(i).performClick();
            }
        }
    }

    /** Picks a doctor once the list has arrived, as a tap on the spinner's row does. */
    private static void chooseDoctor(android.app.Activity screen, int position) {
        Spinner spinner = screen.findViewById(R.id.spinnerDoctor);
        // The adapter is only present once the doctor list has arrived; selecting before that
        // would have no rows to choose from.
        waitFor(() -> spinner.getAdapter() != null);
        spinner.setSelection(position);
        // Running the main looper for 100 ms lets the queued selection reach the screen before the
        // test taps submit.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private static String text(android.app.Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * The history screen opened for the booking that came back: it shows the new patient, who is the session's
     * patient, and its Save history saves the note to the booking's allocation.
     */
    private Appointment historyOpened() {
        // The booking's reply starts the history screen with the appointment as an extra; peek
        // leaves the intent queued, so next() can still build PatientHistoryActivity from it.
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Appointment appointment = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity().getParcelableExtra("appointment");
        PatientHistoryActivity history = next(PatientHistoryActivity.class);
        // The history screen and its save depend on the session's patient id being the booked
        // patient's.
        assertEquals(appointment.getPatientId(), Session.getPatientId());
        assertEquals(appointment.getPatientName(), text(history, R.id.user_name));
        history.findViewById(R.id.btn_save_history).performClick();
        // Saving goes to the server before HomeActivity starts, so the test waits again before
        // taking the next intent.
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        assertEquals(HomeActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        // The save request must carry the booking's allocation id; that id is what ties the note
        // to this appointment.
        assertEquals(appointment.getAllocation_id(), last("saveFoodandDiseasesmMoreinfo").get("allocation_id"));
        return appointment;
    }

    /** The technician's appointment list as the appointments screen fetches it. */
    private static ArrayList<String> appointmentList() {
        ArrayList<String> names = new ArrayList<>();
        // A one-element array, because the anonymous callback can only capture effectively final
        // locals; the callback flips it when the list has arrived.
        boolean[] done = {false};
        new AppointmentListPresenter(new AppointmentsView() {
            public void onFetchAppointmentList(ArrayList<Appointment> list) {
                // Entries are "name/patientId", so one contains() checks the name and the id
                // together.
                list.forEach(appointment -> names.add(appointment.getPatientName() + "/" + appointment.getPatientId()));
                done[0] = true;
            }

            // An error leaves done false, so the waitFor below never sees the fetch finish.
            public void onError(String message) {
            }
        }).fetchAppointmentsList("");
        waitFor(() -> done[0]);
        return names;
    }

    private StubServer.Request last(String path) {
        synchronized (server) {
            // The reduce keeps the later of each pair, ending on the last matching request, or
            // null when none matches; it reads received under the server's lock, as the other
            // helpers do.
            return server.received.stream().filter(request -> request.path.equals(path)).reduce((a, b) -> b).orElse(null);
        }
    }

    @Test
    public void manualFormSendsTheAnswersAndTheBookingOpensHistory() throws Exception {
        // Answers go to positions 0, 1, 2, 4 and 6; positions 3 and 5 are left blank.
        ManualRegistrationActivity screen = manualForm();
        answer(screen, 0, "Kanya");
        answer(screen, 1, "Boonsri");
        answer(screen, 2, "1409900112233");
        answer(screen, 4, "Female");
        answer(screen, 6, "Dr. Malee Chaiyo");
        screen.findViewById(R.id.btnRegister).performClick();

        Appointment booked = historyOpened();
        // The booked name is expected to be the first two answers joined by one space.
        assertEquals("Kanya Boonsri", booked.getPatientName());
        JSONArray sent = new JSONArray(last("registerPatientWithForm").get("form_details"));
        // Five answered questions give five entries, so the blank ones are not sent; the doctor
        // answer is fifth, as an id/answer object.
        assertEquals(5, sent.length());
        assertEquals("{\"id\":\"doctor\",\"answer\":\"Dr. Malee Chaiyo\"}", sent.getJSONObject(4).toString());
        assertTrue(appointmentList().contains("Kanya Boonsri/" + booked.getPatientId()));
    }

    @Test
    public void manualFormWithoutAnIdNumberIsRefused() {
        ManualRegistrationActivity screen = manualForm();
        // Only positions 0 and 6 are answered; the expected refusal names the ID number, and
        // nothing starts.
        answer(screen, 0, "Kanya");
        answer(screen, 6, "Dr. Anan Srisuk");
        screen.findViewById(R.id.btnRegister).performClick();
        waitFor(() -> "Please answer: ID number".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void cardReadForRegistrationShowsTheCardAndBooksItsPatient() throws Exception {
        // Started with action "registration"; in that mode the skip button is expected to be
        // hidden.
        ThaiCardReaderActivity reader = Robolectric.buildActivity(ThaiCardReaderActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ThaiCardReaderActivity.class).putExtra("action", "registration")).setup().get();
        assertEquals(android.view.View.GONE, reader.findViewById(R.id.bt_skip).getVisibility());
        // The reader library refuses without a licence; the read is handed over as its callbacks hand it.
        set(reader, "readData", SOMSAK);
        set(reader, "imgBitmap", Bitmap.createBitmap(96, 120, Bitmap.Config.ARGB_8888));
        ((Runnable) get(reader, "runnable")).run();

        CardReaderRegisterActivity screen = next(CardReaderRegisterActivity.class);
        // The card's parts land on the register screen: the name keeps two spaces where the card's
        // middle-name part is empty, and the card's date part shows as day/month/year.
        assertEquals("3100100456781", text(screen, R.id.txtNumber));
        assertEquals("Mr. Somsak  Jaidee", text(screen, R.id.txtName));
        assertEquals("15/05/2520", text(screen, R.id.txtdob));
        chooseDoctor(screen, 0);
        screen.findViewById(R.id.btnSubmit).performClick();

        Appointment booked = historyOpened();
        // The booked name differs from the screen's: there is no dot after the title and single
        // spaces separate the words.
        assertEquals("Mr Somsak Jaidee", booked.getPatientName());
        StubServer.Request sent = last("CreateBooking");
        // patient_details is a JSON string, so it is checked by substring: a year-month-day dob
        // and doctor_id D1 for spinner position 0.
        assertEquals("card", sent.get("type"));
        assertTrue(sent.get("patient_details").contains("\"dob\":\"1977-05-15\""));
        assertTrue(sent.get("patient_details").contains("\"doctor_id\":\"D1\""));
        assertTrue(appointmentList().contains("Mr Somsak Jaidee/" + booked.getPatientId()));
    }

    @Test
    public void qrCodeForRegistrationShowsItsPatientAndBooksThem() {
        QrCodeScannerActivity scanner = Robolectric.buildActivity(QrCodeScannerActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), QrCodeScannerActivity.class).putExtra("action", "registration")).setup().get();
        // Hands the decoded Result straight to handleResult, as the camera's decode callback
        // would.
        scanner.handleResult(new Result(PRIYA, null, null, BarcodeFormat.QR_CODE));

        QRCodeRegistrationActivity screen = next(QRCodeRegistrationActivity.class);
        assertEquals("Priya Nair", text(screen, R.id.txtName));
        assertEquals("482910375566", text(screen, R.id.txtNumber));
        assertEquals("12\nMG Road\nKochi\nKerala\n682001", text(screen, R.id.txtAddress));
        // Position 1 is expected to book doctor D2; the dob 05/03/1986 is read as day/month and is
        // sent as 1986-03-05.
        chooseDoctor(screen, 1);
        screen.findViewById(R.id.btnRegister).performClick();

        Appointment booked = historyOpened();
        assertEquals("Priya Nair", booked.getPatientName());
        String sent = last("CreateBooking").get("patient_details");
        assertTrue(sent.contains("\"dob\":\"1986-03-05\""));
        assertTrue(sent.contains("\"doctor_id\":\"D2\""));
        assertTrue(appointmentList().contains("Priya Nair/" + booked.getPatientId()));
    }

    @Test
    public void qrCodeThatIsNoPatientDataIsRefused() {
        QrCodeScannerActivity scanner = Robolectric.buildActivity(QrCodeScannerActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), QrCodeScannerActivity.class).putExtra("action", "registration")).setup().get();
        // A QR text that is not patient XML is refused with a toast, and no activity starts.
        scanner.handleResult(new Result("ONI-NURSE-0001", null, null, BarcodeFormat.QR_CODE));
        assertEquals(scanner.getString(R.string.registration_not_patient_qr), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        // Not one request reached the server for the refused code.
        assertTrue(server.received.isEmpty());
    }

    @Test
    public void withNoDoctorChosenBothScreensSayToSelectOneAndStay() {
        // Replaces the stub's doctor list with an empty array, so neither screen has a doctor to
        // select.
        server.data().add("registration_doctors", new JsonArray());
        Appointment patient = new Appointment();
        patient.setPatientName("Priya Nair");
        // The QR screen gets an appointment extra carrying only a name; the card screen gets
        // action "registration" and no card data.
        android.app.Activity[] screens = {
                Robolectric.buildActivity(QRCodeRegistrationActivity.class, new Intent().putExtra("appointment", patient)).setup().get(),
                Robolectric.buildActivity(CardReaderRegisterActivity.class, new Intent().putExtra("action", "registration")).setup().get()};
        for (android.app.Activity screen : screens) {
            // Clears earlier toasts, so each screen's assertion reads its own toast.
            ShadowToast.reset();
            waitFor(() -> ((Spinner) screen.findViewById(R.id.spinnerDoctor)).getAdapter() != null);
            // The two screens use different submit button ids.
            screen.findViewById(screen instanceof QRCodeRegistrationActivity ? R.id.btnRegister : R.id.btnSubmit).performClick();
            assertEquals(screen.getString(R.string.please_select_doctor), ShadowToast.getTextOfLatestToast());
            // No dialog is showing, and the screen has not finished, so no booking was started.
            assertTrue(ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
            assertFalse(screen.isFinishing());
        }
        assertNull(last("CreateBooking"));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    private static Object get(Object target, String name) throws Exception {
        // getDeclaredField looks only at the runtime class itself, not at its superclasses; a
        // missing name throws NoSuchFieldException. setAccessible is needed to reach private
        // fields.
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    private static void set(Object target, String name, Object value) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }
}
