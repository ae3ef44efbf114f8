/*
 * Shows the patient's problem list (ICD codes) for examination type "3". The user can add codes
 * through a search screen, toggle their selection, delete them and save. onCreate builds the
 * presenter and requests the list. The presenter answers through onCurrentProblemResponse, which
 * replaces icdCodeArrayList, and refreshICDCodeList then redraws the screen. That one list is
 * shared by the adapter callbacks, save, delete and the search screen. It is swapped for a new
 * object on each fetch or search result, so every change must go through refreshICDCodeList to
 * reach the adapter.
 */
package com.britevan.oni.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.britevan.oni.R;
import com.britevan.oni.Sessions.Session;
import com.britevan.oni.adapters.ProblemListAdapter;
import com.britevan.oni.models.ICDCode;
import com.britevan.oni.presenters.InTakeFormPresenter;
import com.britevan.oni.utilities.Utils;
import com.britevan.oni.views.InTakeFormView;

import java.util.ArrayList;
import java.util.HashMap;

public class PreviewProblemsActivity extends BaseActivity implements InTakeFormView{
    InTakeFormPresenter inTakeFormPresenter;
    private ListView mICDCodeLv;
    private ProblemListAdapter adapter;
    private TextView textNoDataFound;
    /**
     * Entries whose getStatus() is true are treated as added locally and not yet saved. Deleting
     * one only removes it here, and the presence of any such entry shows the save button.
     */
    ArrayList<ICDCode> icdCodeArrayList =new ArrayList<>();
    private Button saveButton;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preview_problems);
        inTakeFormPresenter = new InTakeFormPresenter(PreviewProblemsActivity.this);
        initControls();
        // refreshICDCodeList calls methods on adapter, so the fetch response must reach
        // onCurrentProblemResponse after setProblemListAdapter has run on the next line.
        fetchProblemList();
        setProblemListAdapter();
    }
    private void  fetchProblemList(){
        inTakeFormPresenter.fetchProblem(fetchProblemParams());
    }

    @Override
    public void onCurrentProblemResponse(ArrayList<ICDCode> icdArrayList) {
        hideLoading();
        icdCodeArrayList  =icdArrayList;
        refreshICDCodeList();
    }
    private HashMap<String, String> fetchProblemParams(){
        HashMap<String, String> hashMap = new HashMap<>();
        // The same examin_type value "3" is sent with the fetch, delete and save requests.
        hashMap.put("examin_type", "3");
        return hashMap;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
    private void initControls() {
        textNoDataFound = findViewById(R.id.text_no_data_found);
        mICDCodeLv = findViewById(R.id.listIMOCodes);
        saveButton = findViewById(R.id.saveButton);
        FloatingActionButton fab = findViewById(R.id.fab_add);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(PreviewProblemsActivity.this,IntakeProblemSearchActivity.class);
                // The search screen gets the current list and returns an edited one under
                // "current_problem". Request code 1 is matched in onActivityResult.
                intent.putParcelableArrayListExtra("icdList",icdCodeArrayList);
                intent.putExtra("intakeCurrentProblem",false);
                startActivityForResult(intent, 1);
            }
        });
    }

    private void setProblemListAdapter() {
        // The same list is passed for both list arguments. A tap on the row and a tap on the check
        // button both just toggle that entry's selection.
        adapter = new ProblemListAdapter(PreviewProblemsActivity.this, true, icdCodeArrayList, icdCodeArrayList, new ProblemListAdapter.ClickListener() {
            @Override
            public void onProblemItemTapped(int position, boolean isCodeTapped) {
                processCheckBoxTap(position);
            }

            @Override
            public void onCheckButtonTapped(int position, boolean isCheckedFromSearchScreen) {
                processCheckBoxTap(position);

            }

            @Override
            public void onFavouriteButtonTapped(int position) {
                processFavouriteButtonTap(position);
            }

            @Override
            public void onDeleteButtonTapped(int position) {
                // Unsaved entries (status true) are removed locally with a success toast. Saved
                // ones go to the server, and success ends in showSuccess, which fetches the list
                // again.
                if(icdCodeArrayList.get(position).getStatus()){
                    icdCodeArrayList.remove(position);
                    showToast(getString(R.string.success));
                    refreshICDCodeList();
                }else {
                    inTakeFormPresenter.deleteProblem(deleteProblemParams(position));
                }
            }
        });
        mICDCodeLv.setAdapter(adapter);
    }

    @Override
    public void showSuccess(String response, String type) {
        showToast(response);
        // Fetching again after a save or delete makes the list match what the server now holds.
        fetchProblemList();
    }
    private HashMap<String, String> deleteProblemParams(int position){
        HashMap<String, String> hashMap = new HashMap<>();
        hashMap.put("examin_type", "3");
        // Reads the id at the given position of the current list, so the position must index
        // icdCodeArrayList as it is now.
        hashMap.put("icd_id",icdCodeArrayList.get(position).getId());
        return hashMap;
    }
    private void processCheckBoxTap(int index) {
        ICDCode icdCodeObj = icdCodeArrayList.get(index);
        // Flips isSelected in place, and the refresh pushes the change to the adapter.
        icdCodeArrayList.get(index).setIsSelected(!icdCodeObj.getIsSelected());
        refreshICDCodeList();

    }

    private void processFavouriteButtonTap(int position) {
        ICDCode selectedCode = icdCodeArrayList.get(position);

    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1) {
            // Only RESULT_OK takes the returned list; backing out of the search keeps the current
            // list.
            if(resultCode == Activity.RESULT_OK){
                icdCodeArrayList =  data.getParcelableArrayListExtra("current_problem");
                refreshICDCodeList();
            }
        }
    }

    public void onSaveButtonTapped(View view) {
        ArrayList<String> icdList =new ArrayList<>();
        // Collects the id of every entry, whatever its selection or status.
        for(ICDCode  obj : icdCodeArrayList){
            icdList.add(obj.getId());
        }
        inTakeFormPresenter.saveProblem(getProblemParams(icdList));
    }
    private HashMap<String, String> getProblemParams(ArrayList<String> icdList ){
        HashMap<String, String> hashMap = new HashMap<>();
        // The ids go as ArrayList.toString, so ids "12" and "15" are sent as "[12, 15]".
        hashMap.put("id", icdList.toString());
        hashMap.put("examin_type","3");
        return hashMap;
    }
    private void refreshICDCodeList() {
        // Hidden first, then shown if any entry has status true. For example, three saved entries
        // plus one new one make it visible.
        saveButton.setVisibility(View.GONE);
        for(int i=0;i<icdCodeArrayList.size();i++){
            if(icdCodeArrayList.get(i).getStatus()){
                saveButton.setVisibility(View.VISIBLE);
            }
        }
        // An empty list hides the ListView and shows the placeholder text without updating the
        // adapter.
        if (icdCodeArrayList.size() > 0) {
            adapter.update(icdCodeArrayList);
            adapter.notifyDataSetChanged();
            mICDCodeLv.setVisibility(View.VISIBLE);
            textNoDataFound.setVisibility(View.INVISIBLE);

        } else {
            mICDCodeLv.setVisibility(View.INVISIBLE);
            textNoDataFound.setText("No Problems Added");
            textNoDataFound.setVisibility(View.VISIBLE);
        }
    }
    public void onCancelProblemsPreview(View view) {
        finish();
    }

    /**
     * New entries (status true, from the search) that are selected count as additions. Entries
     * with an id that are not selected count as deletions. Both are sent, then the screen closes.
     */
    public void onSaveAndExitProblemsPreview(View view) {
        ArrayList<ICDCode> icdCodeListForAdding = (ArrayList<ICDCode>) Utils.filter(icdCodeArrayList, new Utils.Predicate<ICDCode>() {
            @Override
            public boolean apply(ICDCode icdCode) {
                return icdCode.getStatus() && icdCode.getIsSelected();
            }
        });
        if (icdCodeListForAdding.size() > 0) {
            updateNewlyAdded(icdCodeListForAdding);
        }
        ArrayList<ICDCode> icdCodeListForDeletion = (ArrayList<ICDCode>) Utils.filter(icdCodeArrayList, new Utils.Predicate<ICDCode>() {
            @Override
            public boolean apply(ICDCode icdCode) {
                return !TextUtils.isEmpty(icdCode.getId()) && !icdCode.getIsSelected();
            }
        });
        if (icdCodeListForDeletion.size() > 0) {
            updateDeleted(icdCodeListForDeletion);
        }
        // Closes the screen as soon as the add and delete requests are handed to the presenter,
        // without waiting for their responses.
        finish();

    }
    private HashMap<String, String> addICDParams(ArrayList<ICDCode> pocSelectedICDList) {
        HashMap<String, String> params = new HashMap<>();
        params.put("session_id", Session.getSessionId());
        return params;
    }

    private void updateNewlyAdded(ArrayList<ICDCode> pocSelectedICDList) {
        ArrayList<String> icdList = new ArrayList<>();
        for (ICDCode obj : pocSelectedICDList) {
            icdList.add(obj.getId());
        }
        inTakeFormPresenter.saveProblem(getProblemParams(icdList));
    }

    private void updateDeleted(ArrayList<ICDCode> pocSelectedICDList) {
        for (ICDCode obj : pocSelectedICDList) {
            // Finds each entry's index in the full list with indexOf (first equal match), so
            // deleteProblemParams can read its id. Each entry sends its own delete request.
            inTakeFormPresenter.deleteProblem(deleteProblemParams(icdCodeArrayList.indexOf(obj)));
        }
    }


}
