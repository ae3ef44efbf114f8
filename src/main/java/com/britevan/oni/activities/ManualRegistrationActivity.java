/*
 * Builds the registration form from the server and sends the answers back. The presenter fetches
 * the form, and onFetchPatientRegForm adds one QuestionView per question to formLayout. The
 * register button walks those views in order and puts every answer object into one JSON array,
 * then sends it with the user id and the session position. On success the returned appointment's
 * patient becomes the session patient before patient history opens.
 */
package com.britevan.oni.activities;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;

import com.britevan.oni.R;
import com.britevan.oni.Sessions.Session;
import com.britevan.oni.Widgets.QuestionView;
import com.britevan.oni.models.Appointment;
import com.britevan.oni.models.FormModel;
import com.britevan.oni.presenters.PatientListPresenter;
import com.britevan.oni.views.PatientsView;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Registers a new patient through the server's registration form: one QuestionView per question,
 * the answers sent together as one JSON array. The booking that comes back opens patient history.
 */
public class ManualRegistrationActivity extends BaseActivity implements PatientsView {

    private LinearLayout formLayout;
    private Button register;
    private PatientListPresenter patientListPresenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manual_registration);
        setToolBar(getResources().getString(R.string.new_patient_id));
        setNavigationDrawer();
        formLayout = findViewById(R.id.formLayout);
        register = findViewById(R.id.btnRegister);
        patientListPresenter = new PatientListPresenter(this);
        // The loading dialog stays until onFetchPatientRegForm or showErrorMessage hides it.
        showLoading(this, getResources().getString(R.string.msg_please_wait));
        patientListPresenter.fetchPatientRegistrationForm();

        register.setOnClickListener(view -> {
            JSONArray answers = new JSONArray();
            // Every child of formLayout is treated as a QuestionView; before the form arrives
            // there are none and the array sent is "[]".
            for (int i = 0; i < formLayout.getChildCount(); i++) {
                // A question may give several answer objects; all are flattened into the same
                // array.
                for (JSONObject answer : ((QuestionView<FormModel>) formLayout.getChildAt(i)).getAnswer()) {
                    answers.put(answer);
                }
            }
            HashMap<String, String> hashMap = new HashMap<>();
            hashMap.put("user_id", Session.getUserId());
            // The whole answer array travels as one JSON string in this field.
            hashMap.put("form_details", answers.toString());
            hashMap.put("latitude", Session.getLat());
            hashMap.put("longitude", Session.getLng());
            showLoading(this, getResources().getString(R.string.registering_patient));
            patientListPresenter.registerPatientWithForm(hashMap);
        });
    }

    @Override
    public void onFetchPatientRegForm(ArrayList<FormModel> formModels) {
        hideLoading();
        // Views are appended in the order the server sent the questions; each call adds to the
        // views already there.
        for (FormModel formModel : formModels) {
            QuestionView<FormModel> questionView = new QuestionView<>(this);
            questionView.setQuestion(formModel);
            formLayout.addView(questionView);
        }
    }

    @Override
    public void onRegisterFormSuccess(Appointment appointment) {
        hideLoading();
        showToast(getResources().getString(R.string.registration_success_message));
        Intent intent = new Intent(this, PatientHistoryActivity.class);
        intent.putExtra("appointment", appointment);
        // The session patient id is set before the history screen starts.
        Session.setPatientId(appointment.getPatientId());
        startActivity(intent);
    }

    @Override
    public void showErrorMessage(String message) {
        hideLoading();
        showToast(message);
    }
}
