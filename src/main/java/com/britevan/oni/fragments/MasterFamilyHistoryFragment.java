/*
 * Shows the current patient's family relationships from the intake form and lets the user answer
 * questions for one relationship at a time. Every server call goes through InTakeFormPresenter
 * with the session patient id, shows the loading view, and returns through the InTakeFormView
 * callbacks, each of which checks isAdded before touching the UI. Tapping a row opens a dialog,
 * stores it and its question layout in fields, and requests that relationship's questions. The
 * details callback fills that stored layout, and the dialog's save button turns the answers into a
 * JSON string and posts them. Save and navigation buttons defer to the host's IntakeFormCallback.
 */
package com.britevan.oni.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.britevan.oni.R;
import com.britevan.oni.Sessions.Session;
import com.britevan.oni.Widgets.QuestionView;
import com.britevan.oni.activities.BaseActivity;
import com.britevan.oni.adapters.FamilyHistoryListAdapter;
import com.britevan.oni.models.FamilyMember;
import com.britevan.oni.models.IntakeQuestion;
import com.britevan.oni.models.PatientIntakeResponse;
import com.britevan.oni.presenters.InTakeFormPresenter;
import com.britevan.oni.views.InTakeFormView;
import com.britevan.oni.views.IntakeFormCallback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MasterFamilyHistoryFragment extends BaseFragment implements InTakeFormView{

    private RecyclerView recyclerView;
    private Button saveAndCloseButton;
    private Button saveAndNextButton;
    private Button saveAndContinueButton;

    private ArrayList<FamilyMember> familyMembers = new ArrayList<>();
    private FamilyHistoryListAdapter familyHistoryListAdapter;
    private AlertDialog showResultDialog;
    IntakeFormCallback mCallback;
    LinearLayout checkboxLayout;
    InTakeFormPresenter inTakeFormPresenter ;

    @Override
    protected int getFragmentLayout() {
        return R.layout.fragment_master_family_history;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // If the activity does not implement IntakeFormCallback, the exception is only printed and
        // mCallback stays null unless setmCallback supplies one before a button is tapped.
        try {
            mCallback = (IntakeFormCallback) activity;
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initControls();
        // Runs after initControls because the request goes through the presenter and the reply is
        // pushed into the adapter, both of which initControls creates.
        fetchFamilyRelationShip();
    }

    public void setmCallback(IntakeFormCallback mCallback){
        this.mCallback = mCallback;
    }

    private void initControls(){
        inTakeFormPresenter =  new InTakeFormPresenter(this);

        saveAndCloseButton = getView().findViewById(R.id.saveAndCloseButton);
        saveAndNextButton = getView().findViewById(R.id.saveAndNextButton);
        saveAndContinueButton = getView().findViewById(R.id.saveAndContinueButton);

        recyclerView = getView().findViewById(R.id.recyclerView);


        saveAndCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mCallback.onSaveCloseButtonTapped();
            }
        });

        saveAndNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mCallback.onSaveNextButtonTapped();
            }
        });


        saveAndContinueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mCallback.onSaveAndContinueButtonTapped();
            }
        });


        //Bind To List Adapter.

        familyHistoryListAdapter = new FamilyHistoryListAdapter(familyMembers, new FamilyHistoryListAdapter.ClickListener() {
            @Override
            public void onItemTapped(int position) {

                // Reads the familyMembers field when tapped, so the position indexes whichever
                // list onFetchIntakeForm stored last, which is also the list the adapter shows.
                FamilyMember thisFamilyHistory = familyMembers.get(position);
                showPopupResultNotes(thisFamilyHistory);
            }
        });

        LinearLayoutManager layoutManager  = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(familyHistoryListAdapter);
    }

    private void fetchFamilyRelationShip(){
        ((BaseActivity)getActivity()).showLoading(getActivity(),getResources().getString(R.string.msg_please_wait));
        HashMap<String, String> params = new HashMap<>();
        params.put("patient_id", Session.getPatientId());
        inTakeFormPresenter.getPatientRelationship(params);
    }

    @Override
    public void onFetchIntakeForm(PatientIntakeResponse intakeFormResponse) {
        if(isAdded()){
            ((BaseActivity)getActivity()).hideLoading();
            // Replaces the list reference instead of filling the old one, so the adapter must be
            // given the new list for tap positions to match.
            this.familyMembers = intakeFormResponse.getFamilyMembers();
            familyHistoryListAdapter.update(familyMembers);
       }
    }

    @Override
    public void showSuccess(String response, String action) {
        if(!isAdded()) return;
        // Closes whichever dialog showPopupResultNotes created most recently.
        showResultDialog.dismiss();
        ((BaseActivity)getActivity()).hideLoading();
        showToast(response);
    }

    public void showPopupResultNotes(final FamilyMember familyHistory) {

        final LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        final View dialogView = inflater.inflate(R.layout.popup_family_history, null);
        final AlertDialog.Builder showresultBuilder = new AlertDialog.Builder(getActivity());
        showresultBuilder.setView(dialogView);
        // Kept in a field because the asynchronous details and success callbacks reach the dialog
        // through it rather than through this method.
        showResultDialog = showresultBuilder.create();
        showResultDialog.show();

        TextView relation = dialogView.findViewById(R.id.relation);
        final Button saveButton=dialogView.findViewById(R.id.saveButton);
        relation.setText(familyHistory.getRelationship());
         // Stored in a field because onFetchIntakeRelationShipDetails adds the question views to
         // it when the presenter replies.
         checkboxLayout = dialogView.findViewById(R.id.familyHistoryLayout);
        getRelationshipDetails(familyHistory.getRelationship(), checkboxLayout);

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveRelationshipDetails(familyHistory.getRelationship(), checkboxLayout);
            }
        });


    }



    /**
     * The checkboxLayout parameter is not used here; the reply is routed through the
     * checkboxLayout field instead.
     */
    private void getRelationshipDetails(String relation, final LinearLayout checkboxLayout){
        ((BaseActivity)getActivity()).showLoading(getActivity(),getResources().getString(R.string.msg_please_wait));
        HashMap<String, String> params = new HashMap<>();
        params.put("patient_id", Session.getPatientId());
        params.put("relationship", relation);
        inTakeFormPresenter.getRelationshipDetails(params);
    }

    @Override
    public void onFetchIntakeRelationShipDetails(PatientIntakeResponse relationshipDetailResponse) {
        if(isAdded()) {
            ((BaseActivity) getActivity()).hideLoading();
            // Each question becomes its own QuestionView appended to the dialog's layout, so
            // getValues can later read them back child by child.
            for (IntakeQuestion intakeQuestion : relationshipDetailResponse.getFamilyDetails()) {
                QuestionView<IntakeQuestion> questionView = new QuestionView<>(getActivity());
                questionView.setQuestion(intakeQuestion);
                checkboxLayout.addView(questionView);
            }

            // The question views were added after the dialog was shown, so these window flags are
            // cleared to let its inputs take focus and bring up the soft keyboard.
            showResultDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
            showResultDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }

    }

    @Override
    public void showError(String errorMessage) {
        if(!isAdded()) return;
        ((BaseActivity)getActivity()).hideLoading();
        showToast(errorMessage);
    }

    public void saveRelationshipDetails(String relation, LinearLayout checkboxLayout){
        ((BaseActivity)getActivity()).showLoading(getActivity(),getResources().getString(R.string.msg_please_wait));
        HashMap<String, String> params = new HashMap<>();
        params.put("patient_id", Session.getPatientId());
        params.put("family_details", getValues(checkboxLayout));
        params.put("relationship", relation);
        inTakeFormPresenter.saveRelationshipDetails(params);
    }
    /**
     * Every child of checkboxLayout must be a QuestionView, or the cast throws ClassCastException.
     */
    public String getValues(LinearLayout checkboxLayout) {
        JSONArray jArray = null;
        try {
            jArray = new JSONArray();
            ArrayList<JSONObject> childObjects = new ArrayList<>();

            for (int i = 0; i < checkboxLayout.getChildCount(); i++) {
                QuestionView qv = (QuestionView) checkboxLayout.getChildAt(i);
                childObjects.addAll(qv.getAnswer());


            }
            // Arrays.asList wraps the whole answer list as one element, so org.json turns it into
            // a nested array and get(0) pulls out the flat array of all answers.
            jArray = new JSONArray(Arrays.asList(childObjects));
            // Example: two questions with two and one answers give one array of three objects;
            // with no questions the result is "[]", and a JSONException yields "".
            return ((JSONArray) jArray.get(0)).toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }
}
