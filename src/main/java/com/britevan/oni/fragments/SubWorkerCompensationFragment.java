/*
 * Builds the workers compensation questions for the current patient and saves their answers. After
 * onViewCreated creates the presenter and finds the container, a fetch is sent with the session's
 * user and patient ids while a loading dialog shows, and onFetchIntakeForm turns the returned
 * questions into QuestionViews. saveWorkerCompensationFields stores a callback and sends the
 * answers, and showSuccess with action "save" calls onSaved on it. showError hides the dialog and
 * shows a toast.
 */
package com.britevan.oni.fragments;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.britevan.oni.R;
import com.britevan.oni.Sessions.Session;
import com.britevan.oni.Widgets.QuestionView;
import com.britevan.oni.activities.BaseActivity;
import com.britevan.oni.models.IntakeQuestion;
import com.britevan.oni.models.PatientIntakeResponse;
import com.britevan.oni.presenters.InTakeFormPresenter;
import com.britevan.oni.views.InTakeFormView;
import com.britevan.oni.views.IntakeSubFormCallback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SubWorkerCompensationFragment extends BaseFragment implements InTakeFormView {

    InTakeFormPresenter inTakeFormPresenter;
    private LinearLayout checkboxLayout;

    IntakeSubFormCallback intakeSubFormCall;

    @Override
    protected int getFragmentLayout() {
        return R.layout.fragment_sub_worker_compensation;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initControls();
        fetchCompensationFields();
    }
    private void initControls() {
        inTakeFormPresenter = new InTakeFormPresenter(this);
        checkboxLayout=getView().findViewById(R.id.compensationLayout);
    }
    private void fetchCompensationFields() {
        ((BaseActivity)getActivity()).showLoading(getActivity(),getResources().getString(R.string.msg_please_wait));
        HashMap<String,String> stringHashMap=new HashMap<>();
        stringHashMap.put("user_id", Session.getUserId());
        stringHashMap.put("patient_id",Session.getPatientId());
        inTakeFormPresenter.fetchCompensationFields(stringHashMap);
    }
    @Override
    public void onFetchIntakeForm(PatientIntakeResponse patientIntakeResponse) {
        // Skips all work when the fragment is detached, as there would be no activity to hide the
        // dialog on.
        if(!isAdded()) return;
        ((BaseActivity)getActivity()).hideLoading();
        // One QuestionView per question in list order, each keeping the type the response gave it;
        // an empty list leaves the container empty.
        for (IntakeQuestion question: patientIntakeResponse.getWorkersCompensationQuestion()) {
            QuestionView<IntakeQuestion> intakeQuestionQuestionView = new QuestionView<>(getActivity());
            intakeQuestionQuestionView.setQuestion(question);
            checkboxLayout.addView(intakeQuestionQuestionView);
        }
    }
    @Override
    public void showError(String error) {
        if(!isAdded()) return;
        ((BaseActivity)getActivity()).hideLoading();
        showToast(error);
    }

    public void saveWorkerCompensationFields(IntakeSubFormCallback intakeSubForm) {
        // Kept for showSuccess, which calls onSaved on it after a successful save.
        intakeSubFormCall=intakeSubForm;
        ((BaseActivity)getActivity()).showLoading(getActivity(),getResources().getString(R.string.msg_please_wait));
        HashMap<String, String> stringHashMap = new HashMap<>();
        stringHashMap.put("patient_id", Session.getPatientId());
        // workers_data is the answers' JSON array string, or an empty string if encoding throws
        // JSONException.
        stringHashMap.put("workers_data", getValues());
        inTakeFormPresenter.saveWorkerCompensationInformation(stringHashMap);
    }
    @Override
    public void showSuccess(String message, String action) {
        if(!isAdded()) return;
        ((BaseActivity)getActivity()).hideLoading();
        if(action.contentEquals("save")){
            showToast(message);
            intakeSubFormCall.onSaved();
        }
    }
    public String getValues(){
        try {
            JSONArray jsonArray = new JSONArray();
            ArrayList<JSONObject> jsonObjectArrayList=new ArrayList<>();
            // Every child of the layout must be a QuestionView; its answers are appended in child
            // order.
            for (int i = 0; i < checkboxLayout.getChildCount() ; i++) {
                QuestionView questionView =(QuestionView)checkboxLayout.getChildAt(i);
                jsonObjectArrayList.addAll(questionView.getAnswer());
            }
            // The single-element list yields an outer array whose only item is the answers array;
            // get(0) unwraps it, so three answers become a three-item JSON array string.
            jsonArray = new JSONArray(Arrays.asList(jsonObjectArrayList));
            jsonArray=(JSONArray)jsonArray.get(0);
            return jsonArray.toString();
        }catch (JSONException e){
            e.printStackTrace();
            return "";
        }
    }
}
