/*
 * Shows the current appointment's patient and lets the technician view and edit three free-text
 * notes (food info, joint diseases info and a "more info" field) through PatientHistoryPresenter.
 * onCreate builds the views and asks the presenter for the stored notes by allocation id.
 * onFetchInfoSuccess caches the returned FoodMoreInfo, and the shared note dialog reads that cache
 * to prefill its field. The field select (1 for food, 2 for joint diseases) picks both the
 * dialog's title and prefill and the info_type sent on save. Each successful save refetches the
 * notes, and only the main save button also opens HomeActivity.
 */
package com.britevan.oni.activities;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.britevan.oni.R;
import com.britevan.oni.Sessions.Session;
import com.britevan.oni.app.TiaPerpheralApp;
import com.britevan.oni.models.Appointment;
import com.britevan.oni.models.FoodMoreInfo;
import com.britevan.oni.models.PatientHistory;
import com.britevan.oni.presenters.PatientHistoryPresenter;
import com.britevan.oni.views.PatientHistoryView;

import java.util.HashMap;

public class PatientHistoryActivity extends BaseActivity implements PatientHistoryView {

    private Appointment appointment;
    private PatientHistoryPresenter patientHistoryPresenter;
    private EditText edtMoreInfo;

    private TextView userName, cardreaderid;
    private ImageView besoderInfo, foodInfo, joint, imageicon;
    private Dialog dialogbox, noteDialog;
    private Button savehistory;
    private ImageView patientImage;
    private FoodMoreInfo foodInfoDetails;
    private int select;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_patient_history);
        initViews();
        setNavigationDrawer();
        // This must run after initViews, which creates patientHistoryPresenter and finds
        // edtMoreInfo; the fetch needs the first and its result is written into the second.
        fetchPatientInatkeinfo();
    }

    @Override
    public void onBackPressed() {
        // Back press asks for confirmation instead of leaving. The dialog is built non-cancelable,
        // so it closes only through one of its two buttons.
        LayoutInflater inflater = LayoutInflater.from(PatientHistoryActivity.this);
        final View popupView = inflater.inflate(R.layout.back_press_dialog_layout, null);
        AlertDialog.Builder addAlertBuilder = new AlertDialog.Builder(PatientHistoryActivity.this);
        addAlertBuilder.setCancelable(false);
        addAlertBuilder.setView(popupView);
        final Dialog addAlertDialog = addAlertBuilder.create();
        TextView view = popupView.findViewById(R.id.text_dialog);
        Button btnOk = popupView.findViewById(R.id.btnOk);
        Button btnCancel = popupView.findViewById(R.id.btnCancel);
        addAlertDialog.show();
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // CLEAR_TOP removes any activities above an existing AppointmentListActivity in
                // the task, and finish() then closes this screen as well.
                Intent intent = new Intent(PatientHistoryActivity.this, AppointmentListActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            }
        });
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addAlertDialog.cancel();
            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();
        registerReceiver(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        unRegisterConnectionReceiver(this);
    }


    private void initControls() {

    }

    private void initViews() {
        // A given appointment (a patient just registered) becomes the current one. The appointment
        // may be null. The name and card fields then keep their layout text.
        if (getIntent().hasExtra("appointment")) {
            TiaPerpheralApp.getInstance().setAppointment(getIntent().getParcelableExtra("appointment"));
            // The allocation id is copied into Session because every request this screen sends
            // (fetch, main save, dialog save) reads allocation_id from Session, not from the
            // appointment.
            Session.setAllocationId(TiaPerpheralApp.getInstance().getAppointment().getAllocation_id());
        }
        // Without the extra, the appointment already held by the app singleton is shown.
        appointment = TiaPerpheralApp.getInstance().getAppointment();
        patientHistoryPresenter = new PatientHistoryPresenter(this);
        userName = findViewById(R.id.user_name);
        cardreaderid = findViewById(R.id.card_reader_id);
        besoderInfo = findViewById(R.id.besoder_info);
        foodInfo = findViewById(R.id.food_info);
        joint = findViewById(R.id.joint_diseases);
        edtMoreInfo = findViewById(R.id.edit_text);
        patientImage = findViewById(R.id.patient_image);
        patientImage.setImageBitmap(Session.getPatientImage());
        savehistory = findViewById(R.id.btn_save_history);
        imageicon = findViewById(R.id.image_icon);
        // Puts the cursor after any text the layout supplies; onFetchInfoSuccess repeats this once
        // the stored text arrives.
        edtMoreInfo.setSelection(edtMoreInfo.getText().length());

        imageicon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(PatientHistoryActivity.this, MapsActivity.class);
                startActivity(intent);
            }
        });

        if (appointment != null) {
            userName.setText(appointment.getPatientName());
            cardreaderid.setText(appointment.getPatient_card_no());
        }

        besoderInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(PatientHistoryActivity.this, PatientUploadsActivity.class);
                startActivity(intent);
            }
        });

        savehistory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The main save sends only the more_info text. Passing true makes onSuccess open
                // HomeActivity after it succeeds.
                showLoading(PatientHistoryActivity.this, getResources().getString(R.string.msg_please_wait));
                HashMap<String, String> data = new HashMap<>();
                data.put("allocation_id", Session.getAllocationId());
                data.put("technician_id", Session.getUserId());
                data.put("info_type", "more_info");
                data.put("text_info", edtMoreInfo.getText().toString());
                patientHistoryPresenter.saveFoodandDiseasesmMoreinfo(data, true);
            }
        });

        foodInfo.setClickable(true);

        foodInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // select has to be set before the dialog is built, since ShowDialogFoodInfo reads
                // it for the title and prefill and its save button reads it again when clicked.
                select = 1;
                ShowDialogFoodInfo();
            }
        });

        joint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                select = 2;
                ShowDialogFoodInfo();
            }
        });
    }

    /**
     * A new dialog is built on every tap and kept in noteDialog so onSuccess can dismiss it. Until
     * onFetchInfoSuccess has cached foodInfoDetails, or when the chosen section is null, the field
     * opens empty.
     */
    private void ShowDialogFoodInfo() {
        final View promptsView = getLayoutInflater().inflate(R.layout.dialog_layout, null);
        noteDialog = new Dialog(PatientHistoryActivity.this);
        // requestFeature has to be called before setContentView, because Android rejects window
        // feature requests once content has been set.
        noteDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        noteDialog.setContentView(promptsView);
        TextView textView = promptsView.findViewById(R.id.text);
        Button btnSave = promptsView.findViewById(R.id.btnSave);
        EditText dialogEditText = promptsView.findViewById(R.id.edit_text_dialog);
        dialogEditText.setText("");
        dialogEditText.setSelection(dialogEditText.getText().length());
        if (select == 1) {
            textView.setText(getResources().getString(R.string.food_info));
            if (foodInfoDetails != null && foodInfoDetails.getFoodInfo() != null) {
                dialogEditText.setText(foodInfoDetails.getFoodInfo().getInfo());
                dialogEditText.setSelection(dialogEditText.getText().length());
            }
        } else if (select == 2) {
            textView.setText(getResources().getString(R.string.joint_diseases));
            if (foodInfoDetails != null && foodInfoDetails.getDiseasesInfo() != null) {
                dialogEditText.setText(foodInfoDetails.getDiseasesInfo().getInfo());
                dialogEditText.setSelection(dialogEditText.getText().length());
            }
        }
        noteDialog.show();
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HashMap<String, String> data = new HashMap<>();
                data.put("allocation_id", Session.getAllocationId());
                // select is read at click time. For example, after a joint diseases tap it is 2
                // and the note is sent as "diseases_info".
                if (select == 1) {
                    data.put("info_type", "food_info");
                } else if (select == 2) {
                    data.put("info_type", "diseases_info");
                }
                data.put("technician_id", Session.getUserId());
                data.put("text_info", dialogEditText.getText().toString());
                // false tells onSuccess to refresh and dismiss this dialog without opening
                // HomeActivity.
                patientHistoryPresenter.saveFoodandDiseasesmMoreinfo(data, false);

            }
        });
    }

    private void fetchPatientInatkeinfo() {
        HashMap<String, String> data = new HashMap<>();
        // The request carries only allocation_id, so Session must already hold it (see initViews).
        data.put("allocation_id", Session.getAllocationId());
        patientHistoryPresenter.fetchPatientInatkeinfo(data);

    }


    @Override
    public void onFetchSuccess(PatientHistory s) {
        hideLoading();
        s.getToday();

    }

    @Override
    public void onSuccess(String message, boolean isSaveandContinue) {
        hideLoading();
        // Refetching replaces foodInfoDetails, so the next dialog opened shows the text just
        // saved.
        fetchPatientInatkeinfo();
        showToast(message);
        if (isSaveandContinue) {
            Intent intent = new Intent(PatientHistoryActivity.this, HomeActivity.class);
            startActivity(intent);
        }
        // noteDialog is null when only the main save has been used on this screen.
        if (noteDialog != null) {
            noteDialog.dismiss();
        }

    }

    @Override
    public void onError(String errorMessage) {
        super.onError(errorMessage);
        hideLoading();
        showToast(errorMessage);
    }

    @Override
    public void onFetchInfoSuccess(FoodMoreInfo foodMoreInfo) {
        // The cache replaces any earlier one. The more-info field is overwritten only when that
        // section exists, and the cursor always moves to its end.
        this.foodInfoDetails = foodMoreInfo;
        if (foodInfoDetails.getMoreInfo() != null) {
            edtMoreInfo.setText(foodInfoDetails.getMoreInfo().getInfo());
        }
        edtMoreInfo.setSelection(edtMoreInfo.getText().length());
    }
}
