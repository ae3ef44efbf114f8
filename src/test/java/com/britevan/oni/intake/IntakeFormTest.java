/*
 * Robolectric tests of the intake form's three steps (family history per relation, race, and
 * workers' compensation) saved to a stub server and shown again when the form is reopened. setUp
 * points both the session and the data manager at the stub and sets the user, session and patient
 * P201 that the saves use. Forms are reached through the home and pain-scale screens, and
 * questions appear only once their reply has been handled, hence the waits. Sent requests are read
 * from server.received in arrival order.
 */
package com.britevan.oni.intake;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.britevan.oni.R;
import com.britevan.oni.Sessions.Session;
import com.britevan.oni.TestSupport;
import com.britevan.oni.activities.HomeActivity;
import com.britevan.oni.activities.IntakeFormActivity;
import com.britevan.oni.activities.PainScaleHistoryActivity;
import com.britevan.oni.activities.PreviewProblemsActivity;
import com.britevan.oni.retrofit.DataManager;
import com.britevan.oni.stub.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static com.britevan.oni.TestSupport.next;
import static com.britevan.oni.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J22: the intake form (vitals, pain-scale history, Continue): family history, race and workers' compensation. */
@RunWith(RobolectricTestRunner.class)
public class IntakeFormTest {
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        // Both the session and the data manager must use the stub URL, since the form's requests
        // go through both.
        server = TestSupport.server();
        Session.setBaseUrl(StubServer.BASE_URL);
        DataManager.getDataManager().setUrl(StubServer.BASE_URL);
        Session.setUserId("7");
        Session.setSessionId("s7");
        Session.setPatientId("P201");
    }

    private IntakeFormActivity openForm() {
        // Reaches the form through its real path: Continue on home, then Continue on the
        // pain-scale history.
        Robolectric.buildActivity(HomeActivity.class).setup().get().findViewById(R.id.btn_continue).performClick();
        next(PainScaleHistoryActivity.class).findViewById(R.id.btn_continue).performClick();
        return next(IntakeFormActivity.class);
    }

    private ViewGroup waitForQuestions(View root, int layoutId, int count) {
        // The layout exists, and fills with its questions, only after the reply is handled, so
        // both are awaited.
        waitFor(() -> root.findViewById(layoutId) != null && ((ViewGroup) root.findViewById(layoutId)).getChildCount() == count);
        return root.findViewById(layoutId);
    }

    private ViewGroup openRelation(IntakeFormActivity form, int position) {
        RecyclerView relations = form.findViewById(R.id.recyclerView);
        // The form lists two relations.
        waitFor(() -> relations.getAdapter().getItemCount() == 2);
        // Without a measure and layout, the recycler binds no rows and
        // findViewHolderForAdapterPosition would return null; a 1000 by 2000 area fits both rows.
        relations.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        relations.layout(0, 0, 1000, 2000);
        View row = relations.findViewHolderForAdapterPosition(position).itemView;
        assertEquals(position == 0 ? "Somsri Thongdee" : "Prasert Thongdee", ((TextView) row.findViewById(R.id.name)).getText().toString());
        row.findViewById(R.id.relationLayout).performClick();
        Dialog dialog = familyDialog();
        assertEquals(position == 0 ? "Mother" : "Father", ((TextView) dialog.findViewById(R.id.relation)).getText().toString());
        // Each relation's dialog holds three question groups.
        return waitForQuestions(dialog.getWindow().getDecorView(), R.id.familyHistoryLayout, 3);
    }

    /** The relation's dialog (the loading dialog may be shown after it). */
    private static Dialog familyDialog() {
        // Searches from the newest shown dialog backward, since a loading dialog may sit on top;
        // if none has a relation field, get(-1) throws and the test fails.
        for (int i = ShadowDialog.getShownDialogs().size() - 1; ; i--) {
            if (ShadowDialog.getShownDialogs().get(i).findViewById(R.id.relation) != null) {
                return ShadowDialog.getShownDialogs().get(i);
            }
        }
    }

    private static View option(ViewGroup questions, int question, int child) {
        // Each question is a group; child picks an entry inside it, and the tests use index 1
        // onward for answers.
        return ((ViewGroup) questions.getChildAt(question)).getChildAt(child);
    }

    @Test
    public void familyRaceAndCompensationAreSavedAndComeBack() {
        IntakeFormActivity form = openForm();
        ViewGroup questions = openRelation(form, 0);
        // Ticks options 1 and 5 of the first question and types 45 into the second question's
        // field.
        option(questions, 0, 1).performClick();
        option(questions, 0, 5).performClick();
        ((EditText) option(questions, 1, 1)).setText("45");
        familyDialog().findViewById(R.id.saveButton).performClick();
        waitFor(() -> !familyDialog().isShowing());
        assertEquals("Family history saved", ShadowToast.getTextOfLatestToast());
        // The save is the last request the server received.
        StubServer.Request saved = server.received.get(server.received.size() - 1);
        assertEquals("Mother", saved.get("relationship"));
        // Each ticked option becomes its own entry sharing the question id, in question order.
        assertEquals("[{\"id\":\"fh_conditions\",\"answer\":\"Diabetes\"},{\"id\":\"fh_conditions\",\"answer\":\"Asthma\"},"
                + "{\"id\":\"fh_age\",\"answer\":\"45\"}]", saved.get("family_details"));

        questions = openRelation(form, 0);
        // Reopening the relation shows its saved answers ticked, and option 2 unticked.
        assertTrue(((CheckBox) option(questions, 0, 1)).isChecked());
        assertFalse(((CheckBox) option(questions, 0, 2)).isChecked());
        assertEquals("45", ((EditText) option(questions, 1, 1)).getText().toString());
        familyDialog().dismiss();

        form.findViewById(R.id.saveAndNextButton).performClick();
        // Save and next moves to the race step, with one question.
        ViewGroup race = waitForQuestions(form.getWindow().getDecorView(), R.id.raceLayout, 1);
        option(race, 0, 2).performClick();
        form.findViewById(R.id.btn_save_next).performClick();
        ViewGroup compensation = waitForQuestions(form.getWindow().getDecorView(), R.id.compensationLayout, 4);
        // The race save is read from the second-to-last request, since another request followed it
        // before the compensation step showed.
        assertEquals("[{\"id\":\"race\",\"answer\":\"Asian\"}]", server.received.get(server.received.size() - 2).get("race_details"));
        ((RadioGroup) option(compensation, 0, 1)).getChildAt(0).performClick();
        ((EditText) option(compensation, 1, 1)).setText("Acme Logistics");
        form.findViewById(R.id.btn_save_close).performClick();
        // Save and close sends the compensation answers and finishes the form.
        waitFor(form::isFinishing);
        assertEquals("[{\"id\":\"wc_related\",\"answer\":\"Yes\"},{\"id\":\"wc_employer\",\"answer\":\"Acme Logistics\"}]",
                server.received.get(server.received.size() - 1).get("workers_data"));

        IntakeFormActivity again = openForm();
        waitFor(() -> ((RecyclerView) again.findViewById(R.id.recyclerView)).getAdapter().getItemCount() == 2);
        again.findViewById(R.id.saveAndNextButton).performClick();
        race = waitForQuestions(again.getWindow().getDecorView(), R.id.raceLayout, 1);
        // A new form instance shows the saved race and compensation answers again.
        assertTrue(((CheckBox) option(race, 0, 2)).isChecked());
        assertFalse(((CheckBox) option(race, 0, 1)).isChecked());
        again.findViewById(R.id.btn_save_next).performClick();
        compensation = waitForQuestions(again.getWindow().getDecorView(), R.id.compensationLayout, 4);
        assertTrue(((RadioButton) ((RadioGroup) option(compensation, 0, 1)).getChildAt(0)).isChecked());
        assertEquals("Acme Logistics", ((EditText) option(compensation, 1, 1)).getText().toString());
    }

    @Test
    public void saveAndContinueGoesOnToTheProblemsReview() {
        IntakeFormActivity form = openForm();
        waitFor(() -> ((RecyclerView) form.findViewById(R.id.recyclerView)).getAdapter().getItemCount() == 2);
        form.findViewById(R.id.saveAndContinueButton).performClick();
        next(PreviewProblemsActivity.class);
        // Continue opens the problems review while the form stays open beneath it.
        assertFalse(form.isFinishing());
    }

    @Test
    public void aRefusedSaveKeepsTheFormOnItsStep() {
        IntakeFormActivity form = openForm();
        waitFor(() -> ((RecyclerView) form.findViewById(R.id.recyclerView)).getAdapter().getItemCount() == 2);
        form.findViewById(R.id.saveAndNextButton).performClick();
        waitForQuestions(form.getWindow().getDecorView(), R.id.raceLayout, 1);
        // An empty patient id makes the server refuse the next save.
        Session.setPatientId("");
        form.findViewById(R.id.btn_save_close).performClick();
        waitFor(() -> "Patient is required".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(form.isFinishing());
        // The refusal is shown as a toast, and the form stays on the race step.
        assertTrue(form.findViewById(R.id.raceLayout).isShown());
    }

    /** Runs the main looper until the reply to the request the server just received has been handed over (or 2 s). */
    private void replyHandled(int before) throws InterruptedException {
        // First waits until the server has taken a new request, counted from before.
        waitFor(() -> server.received.size() > before);
        // Polls up to 100 times 20 ms, about 2 seconds, for the reply to be posted to the main
        // looper, then runs it.
        for (int i = 0; i < 100 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void repliesThatComeAfterTheFormIsLeftAreDropped() throws Exception {
        // Each part saved, once accepted and once refused (no patient), and the form left before the reply.
        for (int part = 0; part < 3; part++) {
            for (String patient : new String[]{"P201", ""}) {
                // The patient is reset to P201 before each run so the form's own loading succeeds.
                Session.setPatientId("P201");
                ActivityController<IntakeFormActivity> controller = Robolectric.buildActivity(IntakeFormActivity.class).setup();
                IntakeFormActivity form = controller.get();
                if (part == 0) {
                    openRelation(form, 0);
                } else {
                    waitFor(() -> ((RecyclerView) form.findViewById(R.id.recyclerView)).getAdapter().getItemCount() == 2);
                    form.findViewById(R.id.saveAndNextButton).performClick();
                    waitForQuestions(form.getWindow().getDecorView(), R.id.raceLayout, 1);
                }
                if (part == 2) {
                    form.findViewById(R.id.btn_save_next).performClick();
                    waitForQuestions(form.getWindow().getDecorView(), R.id.compensationLayout, 4);
                }
                // The patient for the save is set only now, so the refused case fails only the
                // save.
                Session.setPatientId(patient);
                int before = server.received.size();
                (part == 0 ? familyDialog().findViewById(R.id.saveButton) : form.findViewById(R.id.btn_save_close)).performClick();
                // The form is destroyed right after the save, before any reply is handled.
                controller.pause().stop().destroy();
                // The reply then runs against the destroyed form; the run passes only if handling
                // it throws nothing.
                replyHandled(before);
            }
        }
    }
}
