/*
 * Builds QuestionView widgets from JSON questions parsed with Gson and checks the answer list each
 * one reports before and after input. The inputs sit from child 1 onward; for a radio question
 * they are the buttons of the group at child 1.
 */
package com.britevan.oni.intake;

import android.view.ViewGroup;
import android.widget.EditText;

import com.britevan.oni.Widgets.QuestionView;
import com.britevan.oni.models.IntakeQuestion;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

/** The answers QuestionView gives back for each question type the server sends. */
@RunWith(RobolectricTestRunner.class)
public class QuestionViewTest {

    private static QuestionView<IntakeQuestion> view(String json) {
        QuestionView<IntakeQuestion> view = new QuestionView<>(RuntimeEnvironment.getApplication());
        view.setQuestion(new Gson().fromJson(json, IntakeQuestion.class));
        return view;
    }

    @Test
    public void eachTypeGivesItsAnswers() {
        // Group check: the stored answer B starts ticked; clicking children 1 and 2 ticks A and
        // unticks B, which leaves only A.
        QuestionView<IntakeQuestion> check = view("{\"id\":\"c\",\"question\":\"Q\",\"question_type\":\"group_check\","
                + "\"options\":[\"A\",\"B\",\"C\"],\"answers\":[\"B\"]}");
        assertEquals("[{\"id\":\"c\",\"answer\":\"B\"}]", check.getAnswer().toString());
        check.getChildAt(1).performClick();
        check.getChildAt(2).performClick();
        assertEquals("[{\"id\":\"c\",\"answer\":\"A\"}]", check.getAnswer().toString());

        // Radio with no stored answer reports an empty list; picking one button replaces the
        // answer from the other.
        QuestionView<IntakeQuestion> radio = view("{\"id\":\"r\",\"question\":\"Q\",\"question_type\":\"radio\",\"options\":[\"Yes\",\"No\"]}");
        assertEquals("[]", radio.getAnswer().toString());
        ((ViewGroup) radio.getChildAt(1)).getChildAt(1).performClick();
        assertEquals("[{\"id\":\"r\",\"answer\":\"No\"}]", radio.getAnswer().toString());
        ((ViewGroup) radio.getChildAt(1)).getChildAt(0).performClick();
        assertEquals("[{\"id\":\"r\",\"answer\":\"Yes\"}]", radio.getAnswer().toString());

        // Text reports its stored answer until the input holds only whitespace, which gives an
        // empty list instead of a blank answer.
        QuestionView<IntakeQuestion> text = view("{\"id\":\"t\",\"question\":\"Q\",\"question_type\":\"text\",\"answers\":[\"old\"]}");
        assertEquals("[{\"id\":\"t\",\"answer\":\"old\"}]", text.getAnswer().toString());
        ((EditText) text.getChildAt(1)).setText("  ");
        assertEquals("[]", text.getAnswer().toString());
    }
}
