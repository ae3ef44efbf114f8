/*
 * Builds the inputs for one intake question in a vertical layout and reads the user's answers back
 * from them. setQuestion must run before getAnswer, because getAnswer and its helper read the
 * question it stored and the inputs it created. setQuestion also drops every earlier input, so one
 * view can be reused for another question. Only one kind of input exists after each setQuestion,
 * so getAnswer collects from the checkboxes, the radio group or the text field.
 */
package com.britevan.oni.Widgets;

import android.content.Context;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.britevan.oni.models.IntakeQuestion;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Shows one question by its type: "group_check" as one checkbox per option, "radio" as one choice
 * among the options, any other type as a text field. The answers already given are shown ticked or
 * filled in. getAnswer gives one {"id", "answer"} object per answer given (none for an empty text).
 */
public class QuestionView<T extends IntakeQuestion> extends LinearLayout {

    private T question;
    private EditText editText;
    private RadioGroup radioGroup;
    private ArrayList<CheckBox> checkBoxes = new ArrayList<>();

    public QuestionView(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    public void setQuestion(T question) {
        this.question = question;
        // Clearing the child views, the checkbox list and both references keeps a previous
        // question's inputs out of getAnswer.
        removeAllViews();
        checkBoxes.clear();
        editText = null;
        radioGroup = null;
        // Null options or answers count as empty lists, so such a question shows its label with no
        // options or an empty field.
        ArrayList<String> options = question.getOptions() == null ? new ArrayList<>() : question.getOptions();
        ArrayList<String> answers = question.getAnswers() == null ? new ArrayList<>() : question.getAnswers();

        TextView label = new TextView(getContext());
        label.setText(question.getQuestion());
        addView(label);

        String type = question.getQuestionType() == null ? "" : question.getQuestionType();
        if (type.contentEquals("group_check")) {
            for (String option : options) {
                CheckBox checkBox = new CheckBox(getContext());
                checkBox.setText(option);
                // An option is ticked only when a stored answer equals it exactly.
                checkBox.setChecked(answers.contains(option));
                checkBoxes.add(checkBox);
                addView(checkBox);
            }
        } else if (type.contentEquals("radio")) {
            radioGroup = new RadioGroup(getContext());
            for (String option : options) {
                RadioButton radioButton = new RadioButton(getContext());
                // Each button needs its own id, so that check() below and getCheckedRadioButtonId
                // in getAnswer can find it.
                radioButton.setId(generateViewId());
                radioButton.setText(option);
                radioGroup.addView(radioButton);
                // The group keeps one checked button, so if several answers match options, the
                // last matching option stays checked.
                if (answers.contains(option)) {
                    radioGroup.check(radioButton.getId());
                }
            }
            addView(radioGroup);
        } else {
            editText = new EditText(getContext());
            editText.setHint(question.getQuestion());
            // Only the first stored answer fills the field.
            if (!answers.isEmpty()) {
                editText.setText(answers.get(0));
            }
            addView(editText);
        }
    }

    public ArrayList<JSONObject> getAnswer() {
        ArrayList<JSONObject> answers = new ArrayList<>();
        try {
            for (CheckBox checkBox : checkBoxes) {
                if (checkBox.isChecked()) {
                    // Example: options A, B and C with A and C ticked give two objects, {"id":
                    // question id, "answer": "A"} and the same with "C".
                    answers.add(answer(checkBox.getText().toString()));
                }
            }
            if (radioGroup != null && radioGroup.getCheckedRadioButtonId() != -1) {
                RadioButton checked = radioGroup.findViewById(radioGroup.getCheckedRadioButtonId());
                answers.add(answer(checked.getText().toString()));
            }
            // The text is trimmed, so "  5 days " is sent as "5 days", and a field holding only
            // spaces adds nothing.
            if (editText != null && editText.getText().toString().trim().length() > 0) {
                answers.add(answer(editText.getText().toString().trim()));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return answers;
    }

    private JSONObject answer(String value) throws JSONException {
        JSONObject answer = new JSONObject();
        answer.put("id", question.getId());
        answer.put("answer", value);
        return answer;
    }
}
