/*
 * Lets the user pick a patient from a search list and then either uploads chosen vitals to that
 * patient or, in ECG mode, hands the patient back to the caller. initViews reads vitals, filePath,
 * beltSize and the ECG flag from the starting intent. Searches go to PatientListPresenter, and
 * onPatientSearchSuccess refills the list that the adapter shares. In ECG mode a tap requests the
 * ECG list and onFetchEcgList returns the patient; otherwise OK uploads the vitals. After that
 * upload succeeds, a file upload follows only when an EHR vital and a file path are present,
 * behind a storage permission check.
 */
package com.britevan.oni.activities;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.britevan.oni.R;
import com.britevan.oni.adapters.PatientRecyclerAdapter;
import com.britevan.oni.models.Patient;
import com.britevan.oni.models.RegisterPatient;
import com.britevan.oni.models.Vital;
import com.britevan.oni.presenters.PatientListPresenter;
import com.britevan.oni.views.PatientsView;

import java.util.ArrayList;

public class PatientListActivity extends BaseActivity implements PatientsView {

    private RecyclerView patientRecyclerView;
    private TextView emptyText;
    private Button okBtn, cancelBtn;
    private PatientRecyclerAdapter patientRecyclerAdapter;
    private EditText edtSearch;
    private ImageView imgClear;
    private String selectedPatientId;
    private PatientListPresenter patientListPresenter;
    /**
     * The adapter holds this same list instance, so it is changed in place with clear and addAll
     * rather than reassigned.
     */
    private ArrayList<Patient> patientArrayList = new ArrayList<>();
    private ArrayList<Vital> vitals;
    private String filePath,beltSize;
    /**
     * Stays false when the caller passes no isECGReading extra, which leads to the vitals-upload
     * path.
     */
    private boolean isECG=false;
    private Patient selectedPatient=null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_patient_list);
        setToolBar();
        initViews();
        bindViews();
    }

    private void initViews() {
        patientListPresenter = new PatientListPresenter(this);
        if (getIntent().hasExtra("selectedVitals")) {
            vitals = getIntent().getParcelableArrayListExtra("selectedVitals");
        }
        if (getIntent().hasExtra("filePath")) {
            filePath = getIntent().getStringExtra("filePath");
        }
        if(getIntent().hasExtra("beltSize")){
            beltSize = getIntent().getStringExtra("beltSize");
        }
        if(getIntent().hasExtra("isECGReading")){
            isECG = getIntent().getBooleanExtra("isECGReading",false);
        }

        patientRecyclerView = findViewById(R.id.recycler_patient);
        okBtn = findViewById(R.id.btn_ok);
        cancelBtn = findViewById(R.id.btn_cancel);
        emptyText = findViewById(R.id.text_empty);
        edtSearch = findViewById(R.id.edtSearch);
        imgClear = findViewById(R.id.imgClear);
        edtSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable data) {
                // Every non-empty edit starts a search: typing "ab" searches "a" and then "ab".
                // Emptying the field only hides the clear icon and leaves the last results in
                // place.
                if (!data.toString().contentEquals("")) {
                    imgClear.setVisibility(View.VISIBLE);
                    fetchPatientList(data.toString());
                } else {
                    imgClear.setVisibility(View.GONE);
                }
            }
        });

        imgClear.setOnClickListener(new View.OnClickListener() {
            @Override

            public void onClick(View v) {
                imgClear.setVisibility(View.GONE);
                // Setting empty text triggers afterTextChanged, which only hides the icon, so the
                // empty search is started explicitly on the next line.
                edtSearch.setText("");
                fetchPatientList("");
            }
        });

    }

    private void bindViews() {
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);
        patientRecyclerView.setLayoutManager(mLayoutManager);
        patientRecyclerAdapter = new PatientRecyclerAdapter(patientArrayList, this);
        patientRecyclerView.setAdapter(patientRecyclerAdapter);
        // Keeps a single selection: the tapped patient's id is flagged in the list, the flag is
        // cleared on all others, and the whole list is redrawn.
        patientRecyclerAdapter.setItemSelectedListener(patient -> {
            selectedPatientId = patient.getId();
            for (Patient patient1 : patientArrayList) {
                if (patient1.getId().equals(selectedPatientId)) {
                    patient1.setSelected(true);
                } else {
                    patient1.setSelected(false);
                }
            }
            patientRecyclerAdapter.notifyDataSetChanged();
            if(isECG) {
                patientListPresenter.fetchEcgList(patient.getId());
                // Kept for onFetchEcgList, which attaches the belt size to this patient and
                // returns it.
                selectedPatient = patient;
            }
        });

        okBtn.setOnClickListener(v -> {
            // selectedPatientId is set only by tapping a list item, so OK stays blocked until a
            // patient has been chosen.
            if (!TextUtils.isEmpty(selectedPatientId)) {
                uploadVitals();
            } else {
                showToast(getResources().getString(R.string.please_select_patient));
            }
        });

        cancelBtn.setOnClickListener(v -> finish());
    }

    @Override
    public void onFetchEcgList(String ecgCount) {
        // The beltSize from the starting intent is attached, and the patient goes back to the
        // caller as the "patient" extra with RESULT_OK.
        selectedPatient.setBeltSize(beltSize);
        Intent intent = new Intent();
        intent.putExtra("patient",selectedPatient);
        setResult(RESULT_OK,intent);
        finish();
    }

    @Override
    public void onFetchEcgError(String message){
        // On an ECG error, pressing OK dismisses the dialog and closes this screen without setting
        // a result.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.app_name));
        builder.setMessage(message);
        builder.setCancelable(true);
        builder.setPositiveButton(
                getResources().getString(R.string.ok),
                (dialog, id) -> {
                    dialog.dismiss();
                    finish();
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    private void fetchPatientList(String data) {
        patientListPresenter.searchPatient(data);
    }

    private void uploadVitals() {
        // The upload, and its loading state, run only when vitals has entries.
        if (vitals != null && vitals.size() > 0) {
            showLoading(this, getResources().getString(R.string.saving_data));
            patientListPresenter.uploadVitals(selectedPatientId, vitals, this, true);
        }
    }

    @Override
    public void onPatientSearchSuccess(ArrayList<Patient> details) {
        hideLoading();
        // The list is cleared first, so a null or empty response empties it. With 0 results the
        // recycler is hidden and the empty text is shown.
        patientArrayList.clear();
        if (details != null && details.size() > 0) {
            patientArrayList.addAll(details);
        }
        patientRecyclerView.setVisibility(patientArrayList.size()>0? View.VISIBLE:View.GONE);
        emptyText.setVisibility(patientArrayList.size()>0? View.GONE:View.VISIBLE);
        patientRecyclerAdapter.notifyDataSetChanged();
    }

    @Override
    public void onVitalUploadSuccess(String message, boolean isSaveAndContinue) {
        hideLoading();
        // A file is uploaded only when isFileUpload holds. Request code 5 is matched in
        // onRequestPermissionsResult, which starts the same upload once permission is granted.
        if (isFileUpload()) {
            if (ContextCompat.checkSelfPermission(PatientListActivity.this, android.Manifest.permission.READ_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(PatientListActivity.this, new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE}, 5);
            } else {
                uploadRecords();
            }
        } else {
            showToast(getResources().getString(R.string.uploaded_successfully));
            setResult(RESULT_OK);
            finish();
        }
    }

    private boolean isFileUpload() {
        boolean isUpload = false;
        // This is true when any vital's title equals the ehr string and filePath is non-empty. For
        // example, vitals titled ehr and another title, with a path set, give true.
        for (Vital vital : vitals) {
            if (vital.getTitle().equals(getResources().getString(R.string.ehr))
                    && !TextUtils.isEmpty(filePath)) {
                isUpload = true;
            }
        }

        return isUpload;
    }


    private void uploadRecords() {
        ArrayList<String> filePathList = new ArrayList<>();
        // The one file path passed in by the caller is sent as a single-element list.
        filePathList.add(filePath);
        patientListPresenter.uploadRecordDatas(selectedPatientId, filePathList);
    }


    @Override
    public void onUploadRecordSuccess(String message) {
        // Finishes with RESULT_OK without showing the returned message.
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onRegisterSuccess(RegisterPatient details) {

    }

    @Override
    public void showErrorMessage(String message) {
        hideLoading();
        showToast(message);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            // The code matches the request made in onVitalUploadSuccess. If permission is denied,
            // no upload happens and the screen stays open.
            case 5: {
                // grantResults is empty when the permission request was cancelled
                if (grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    ArrayList<String> filePathList = new ArrayList<>();
                    filePathList.add(filePath);
                    patientListPresenter.uploadRecordDatas(selectedPatientId, filePathList);
                }
            }
            break;
        }
    }
   
}
