/*
 * Loads the race question for the current patient, shows it as one checkbox group and sends the
 * checked answers back. onViewCreated creates the presenter and finds the container, then asks for
 * the fields with the session's user and patient ids while a loading dialog shows. The
 * InTakeFormView callbacks onFetchIntakeForm and showError hide that dialog. A host calls
 * saveRaceFields with a callback, and a showSuccess with action "save" returns control to it
 * through onSaved.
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

public class SubRaceFragment extends BaseFragment implements InTakeFormView{

    private InTakeFormPresenter inTakeFormPresenter;

    private LinearLayout checkboxLayout;

    private IntakeSubFormCallback intakeSubFormCall;

    @Override
    protected int getFragmentLayout() {
        return R.layout.fragment_sub_race;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Order matters: fetchRaceFields uses the presenter created here, and the fetch result is
        // added to the layout found here.
        initControls();
        fetchRaceFields();
    }

    private void initControls() {
        inTakeFormPresenter = new InTakeFormPresenter(this);
        checkboxLayout=getView().findViewById(R.id.raceLayout);
    }

    private void fetchRaceFields() {
        HashMap<String,String> stringHashMap=new HashMap<>();
        stringHashMap.put("user_id", Session.getUserId());
        stringHashMap.put("patient_id",Session.getPatientId());
        ((BaseActivity)getActivity()).showLoading(getActivity(),getResources().getString(R.string.msg_please_wait));
        inTakeFormPresenter.fetchRaceFields(stringHashMap);
    }

    @Override
    public void onFetchIntakeForm(PatientIntakeResponse patientIntakeResponse) { if(getActivity() == null) {
        return;
    }
        ((BaseActivity)getActivity()).hideLoading();
        QuestionView<IntakeQuestion> questionView=new QuestionView<IntakeQuestion>(getActivity());
        // Whatever type the response carried, the question is shown as group_check; the override
        // must come before setQuestion.
        patientIntakeResponse.getRaceQuestion().setQuestionType("group_check");
        questionView.setQuestion(patientIntakeResponse.getRaceQuestion());
        checkboxLayout.addView(questionView);
    }

    @Override
    public void showError(String error) {
        if(!isAdded()) return;
        ((BaseActivity)getActivity()).hideLoading();
        showToast(error);
    }

    public void saveRaceFields(IntakeSubFormCallback intakeSubForm) {
        // showSuccess calls onSaved on the callback stored here, so this method must run before a
        // save result can arrive.
        intakeSubFormCall=intakeSubForm;
        ((BaseActivity)getActivity()).showLoading(getActivity(),getResources().getString(R.string.msg_please_wait));
        HashMap<String, String> stringHashMap = new HashMap<>();
        stringHashMap.put("patient_id", Session.getPatientId());
        stringHashMap.put("race_details", getValues());
        inTakeFormPresenter.savePatientRaceInformation(stringHashMap);
    }
    @Override
    public void showSuccess(String message, String action) {
        if(!isAdded()) return;
        ((BaseActivity)getActivity()).hideLoading();
        // Results for other actions only hide the dialog.
        if(action.contentEquals("save")){
            showToast(message);
            intakeSubFormCall.onSaved();
        }
    }
    public String getValues(){
        try {
            JSONArray jsonArray = new JSONArray();
            ArrayList<JSONObject> jsonObjectArrayList=new ArrayList<>();
            for (int i = 0; i < checkboxLayout.getChildCount() ; i++) {
                QuestionView questionView =(QuestionView)checkboxLayout.getChildAt(i);
                jsonObjectArrayList.addAll(questionView.getAnswer());
            }
            // Arrays.asList wraps the whole list as a single element, so this array holds one
            // inner array of the answers; get(0) takes it out, and two answers give a two-item
            // JSON array string. An empty layout gives [].
            jsonArray = new JSONArray(Arrays.asList(jsonObjectArrayList));
            jsonArray=(JSONArray)jsonArray.get(0);
            return jsonArray.toString();
        }catch (JSONException e){
            e.printStackTrace();
            return "";
        }
    }
}
