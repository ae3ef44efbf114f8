/*
 * Drives the current-problems review screen and its search screen under Robolectric against the
 * stub server, checking what the list shows and what the server ends up storing. Each test opens
 * the review with openReview, which blocks until the expected number of rows has loaded.
 * openSearch clicks the add button on that same review activity, so the review field must be set
 * before any search helper runs. choose hands the search screen's result back to the review by
 * hand, because Robolectric does not pass activity results between two activities. stored reads
 * the saved problem ids from the stub's data.
 */
package com.britevan.oni.intake;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.britevan.oni.R;
import com.britevan.oni.Sessions.Session;
import com.britevan.oni.TestSupport;
import com.britevan.oni.activities.IntakeProblemSearchActivity;
import com.britevan.oni.activities.PreviewProblemsActivity;
import com.britevan.oni.retrofit.DataManager;
import com.britevan.oni.stub.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static com.britevan.oni.TestSupport.next;
import static com.britevan.oni.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J23: the current problems review with its search, against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class ProblemsTest {
    /**
     * Fresh stub server from TestSupport.server() for each test; its data() and received list are
     * read to check what the app saved and sent.
     */
    private StubServer server;

    /**
     * Points the session base URL and the Retrofit DataManager at the stub, and sets the user and
     * patient ids, all before openReview builds any activity.
     */
    @Before
    public void setUp() throws Exception {
        server = TestSupport.server();
        Session.setBaseUrl(StubServer.BASE_URL);
        DataManager.getDataManager().setUrl(StubServer.BASE_URL);
        Session.setUserId("7");
        Session.setPatientId("P201");
    }

    /**
     * Set by openReview and used by openSearch and choose, so openReview has to run first in each
     * test.
     */
    private PreviewProblemsActivity review;

    /**
     * Builds the review through its full lifecycle, then waits until the adapter holds exactly
     * count rows and the list is visible, so later assertions see the loaded list.
     */
    private ListView openReview(int count) {
        review = Robolectric.buildActivity(PreviewProblemsActivity.class).setup().get();
        ListView list = review.findViewById(R.id.listIMOCodes);
        waitFor(() -> list.getAdapter().getCount() == count && list.getVisibility() == View.VISIBLE);
        return list;
    }

    /**
     * Asks the adapter for a new row view with nothing to recycle, so each call gives a view bound
     * to that position.
     */
    private static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    private static String title(ListView list, int position) {
        return ((TextView) row(list, position).findViewById(R.id.text_title)).getText().toString();
    }

    /**
     * Returns the stored ids as JSON text; after the first of two rows is deleted, the test
     * expects an array holding only the remaining id.
     */
    private String stored() {
        return server.data().getAsJsonObject("intake_problems").get("3").toString();
    }

    private IntakeProblemSearchActivity openSearch() {
        review.findViewById(R.id.fab_add).performClick();
        return next(IntakeProblemSearchActivity.class);
    }

    /**
     * Types the keyword, runs the search, then waits until the result count matches and the
     * empty-state text is visible when results is 0 and gone otherwise; find(search, "zzz", 0)
     * returns once the list is empty and text_empty shows.
     */
    private ListView find(IntakeProblemSearchActivity search, String keyword, int results) {
        ((EditText) search.findViewById(R.id.edtSearch)).setText(keyword);
        search.findViewById(R.id.btnSearch).performClick();
        ListView found = search.findViewById(R.id.listProblems);
        waitFor(() -> found.getAdapter().getCount() == results
                && search.findViewById(R.id.text_empty).getVisibility() == (results == 0 ? View.VISIBLE : View.GONE));
        return found;
    }

    /**
     * Ticks the row's check box and presses Done, then takes the intent the review started for a
     * result and gives it the search screen's result intent with RESULT_OK, so the review's result
     * handling runs with the chosen problem.
     */
    private void choose(IntakeProblemSearchActivity search, int position) {
        ListView found = search.findViewById(R.id.listProblems);
        row(found, position).findViewById(R.id.check_invite).performClick();
        search.findViewById(R.id.btnDone).performClick();
        Intent asked = shadowOf(review).getNextStartedActivityForResult().intent;
        shadowOf(review).receiveResult(asked, Activity.RESULT_OK, shadowOf(search).getResultIntent());
    }

    @Test
    public void problemsAreListedDeletedFoundAndSaved() {
        ListView list = openReview(2);
        assertEquals("Essential (primary) hypertension", title(list, 0));
        assertEquals("Type 2 diabetes mellitus without complications", title(list, 1));

        // Deleting the first row has to reach the server: once the list drops to one row, the
        // stored ids hold only the second problem.
        row(list, 0).findViewById(R.id.deleteButton).performClick();
        waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals("[\"102\"]", stored());
        assertEquals("Type 2 diabetes mellitus without complications", title(list, 0));

        IntakeProblemSearchActivity search = openSearch();
        // An empty keyword is refused with a toast.
        search.findViewById(R.id.btnSearch).performClick();
        assertEquals("Please type a keyword to search", ShadowToast.getTextOfLatestToast());
        // A keyword with no matches shows the empty state; the next search has to replace it with
        // two results.
        find(search, "zzz", 0);
        ListView found = find(search, "asthma", 2);
        assertEquals("Mild intermittent asthma, uncomplicated", title(found, 0));
        choose(search, 0);

        // The chosen problem is appended after the remaining one, and save becomes visible.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Mild intermittent asthma, uncomplicated", title(list, 1));
        View save = review.findViewById(R.id.saveButton);
        assertEquals(View.VISIBLE, save.getVisibility());
        save.performClick();
        // Save hides its button when it completes; the second-newest received request carries the
        // id list as "[102, 103]", while the stored form is an array of strings.
        waitFor(() -> save.getVisibility() == View.GONE);
        assertEquals("[102, 103]", server.received.get(server.received.size() - 2).get("id"));
        assertEquals("[\"102\",\"103\"]", stored());
    }

    @Test
    public void saveAndExitSendsTheAddedAndTheUnticked() {
        // Clicking the first row itself rather than its delete button unticks it; with one search
        // result added, save-and-exit finishes the screen at once, and the store is polled until
        // it holds only 102 and 104.
        ListView list = openReview(2);
        row(list, 0).performClick();
        IntakeProblemSearchActivity search = openSearch();
        find(search, "severe", 1);
        choose(search, 0);
        review.findViewById(R.id.btn_save_exit_problems).performClick();
        assertTrue(review.isFinishing());
        waitFor(() -> stored().equals("[\"102\",\"104\"]"));
    }
}
