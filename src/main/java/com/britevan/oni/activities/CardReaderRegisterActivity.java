/*
 * Shows the details read from an ID card (the "card_details" parcel plus a photo bitmap) and loads
 * a doctor list into a spinner. What happens on submit depends on the "action" extra. With
 * "verification", the card number is first checked against the appointment's uid: a match changes
 * the button to update details, and a mismatch opens a blocking dialog that leads back to the
 * appointment list. Submitting then sends the card fields as a multipart form through
 * registerPatient. Any other action builds a JSON patient_details string and calls createBooking.
 * Both presenter replies hide the loading indicator, store the patient id in Session and open
 * PatientHistoryActivity.
 */
package com.britevan.oni.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;
import com.britevan.oni.R;
import com.britevan.oni.Sessions.Session;
import com.britevan.oni.app.TiaPerpheralApp;
import com.britevan.oni.models.Appointment;
import com.britevan.oni.models.CardUser;
import com.britevan.oni.models.Doctor;
import com.britevan.oni.models.Patient;
import com.britevan.oni.models.RegisterPatient;
import com.britevan.oni.presenters.DoctorlistPresenter;
import com.britevan.oni.presenters.PatientListPresenter;
import com.britevan.oni.utilities.Utils;
import com.britevan.oni.views.DoctorListView;
import com.britevan.oni.views.PatientsView;

import java.util.ArrayList;
import java.util.HashMap;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.json.JSONObject;

public class CardReaderRegisterActivity extends BaseActivity implements PatientsView, DoctorListView {

    private TextView txtNumber, txtThainame, txtdob, txtAddress, txtIssuedate, txtExpiryDate, btnSubmit, txtName;
    private CardUser cardUser;
    private  ImageView imgUser;
    private PatientListPresenter patientListPresenter;
    private DoctorlistPresenter doctorlistPresenter;
    private  String action = "";
    private Appointment appointment;
    private Spinner doctorSpinner;
    /**
     * Stays empty until the spinner reports a selection, and submit is refused while it is empty.
     */
    private String selectedDoctorId="";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_card_reader_register);
        initConnectionStatusViews();

        txtNumber = findViewById(R.id.txtNumber);
        txtName = findViewById(R.id.txtName);
        txtThainame = findViewById(R.id.txtThainame);
        txtdob = findViewById(R.id.txtdob);
        txtAddress = findViewById(R.id.txtAddress);
        txtIssuedate = findViewById(R.id.txtIssuedate);
        txtExpiryDate = findViewById(R.id.txtExpiryDate);
        btnSubmit = findViewById(R.id.btnSubmit);
        imgUser = findViewById(R.id.iv_Photo);
        doctorSpinner = findViewById(R.id.spinnerDoctor);
        patientListPresenter = new PatientListPresenter(this);
        doctorlistPresenter = new DoctorlistPresenter(this);

        // Verification mode later reads getUid() and getPatientId() from this appointment, so that
        // mode relies on the caller sending it.
        if (getIntent().hasExtra("appointment")){
            appointment = getIntent().getParcelableExtra("appointment");
        }
        cardUser = getIntent().getParcelableExtra("card_details");
        // Only the exact value "verification" selects the update path. Every other value takes the
        // new-patient booking path.
        action = getIntent().getStringExtra("action");
        imgUser.setImageBitmap(getIntent().getParcelableExtra("bitmapImage"));

        setToolBar(action.equals("verification") ? getResources().getString(R.string.id_verification): getResources().getString(R.string.new_patient_id));
        setNavigationDrawer();

        HashMap<String, String> hashMap =  new HashMap<>();
        hashMap.put("user_id", Session.getUserId());
        // The doctor list comes back through onSuccess below, which fills the spinner and wires up
        // selectedDoctorId.
        doctorlistPresenter.fetchDoctorList(hashMap, false);

        if (cardUser != null){
            txtNumber.setText(cardUser.getIdentificationNumber());
            // Parts are joined as "Title. First Middle Last". For example, "Mr", "A", "B" and "C"
            // give "Mr. A B C"; an empty middle name leaves a double space.
            txtName.setText(cardUser.getTitle()+". "+cardUser.getFirstName()+" "+cardUser.getMiddleName()+" "+cardUser.getLastName());
            txtThainame.setText(cardUser.getThaiName());
            // Dates are shown with the Thai formatter, while the values sent to the server use
            // Utils.getSeparateDate.
            txtdob.setText(Utils.getThaiSeparateDate(cardUser.getDob()));
            txtAddress.setText(cardUser.getAddress());
            txtIssuedate.setText(Utils.getThaiSeparateDate(cardUser.getIssueDate()));
            txtExpiryDate.setText(Utils.getThaiSeparateDate(cardUser.getExpiyDate()));
        }

        if (action.equals("verification")){
            // The card counts as verified only when its identification number equals the
            // appointment's uid exactly.
            if (cardUser.getIdentificationNumber().equals(appointment.getUid())){
                showToast(getString(R.string.Online_ID_verification_Success));
                btnSubmit.setText(getResources().getString(R.string.update_details));
            }else {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(CardReaderRegisterActivity.this);
                View view = LayoutInflater.from(CardReaderRegisterActivity.this).inflate(R.layout.dialog_patient_verification, null);
                alertDialog.setView(view);
                Dialog dialog = alertDialog.create();
                dialog.getWindow().getDecorView().setBackgroundColor(Color.TRANSPARENT);
                // Because the dialog cannot be cancelled, btnReturn is the only way out of a
                // failed verification.
                dialog.setCancelable(false);
                dialog.show();
                MaterialButton btnReturn = view.findViewById(R.id.btnReturn);
                btnReturn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(CardReaderRegisterActivity.this, com.britevan.oni.activities.AppointmentListActivity.class);
                        // NEW_TASK is required because the intent is started from the application
                        // context rather than an activity. CLEAR_TOP drops the screens above an
                        // existing appointment list.
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                        TiaPerpheralApp.appContext.startActivity(intent);
                        finish();
                    }
                });
            }
        }



        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A doctor is required in both modes, though only the booking JSON carries
                // doctor_id.
                if (TextUtils.isEmpty(selectedDoctorId)){
                    showToast(getResources().getString(R.string.please_select_doctor));
                }else {
                    if (action.equals("verification")){
                        showLoading(CardReaderRegisterActivity.this, getResources().getString(R.string.update_details));
                    }else {
                        showLoading(CardReaderRegisterActivity.this, getResources().getString(R.string.registering_patient));
                    }

                    if (action.equals("verification")){
                        HashMap<String, String> map = new HashMap<>();
                        map.put("user_id", Session.getUserId());
                        map.put("identification_number", cardUser.getIdentificationNumber());
                        map.put("salutation", cardUser.getTitle());
                        // The server gets first and middle names joined with a space as
                        // first_name, for example "A B".
                        map.put("first_name", cardUser.getFirstName()+" "+cardUser.getMiddleName());
                        map.put("last_name", cardUser.getLastName());
                        map.put("dob", Utils.getSeparateDate(cardUser.getDob()));
                        map.put("issue_date", Utils.getSeparateDate(cardUser.getIssueDate()));
                        map.put("expiry_date", Utils.getSeparateDate(cardUser.getExpiyDate()));
                        map.put("latitude", Session.getLat());
                        map.put("longitude", Session.getLng());
                        // Each string field is wrapped as a multipart/form-data body under its own
                        // key. The empty Part array means the request carries no file.
                        HashMap<String, RequestBody> parts = new HashMap<>();
                        for (String key : map.keySet()) {
                            parts.put(key, RequestBody.create(MultipartBody.FORM, map.get(key)));
                        }
                        // The reply arrives through onRegisterSuccess, or through showErrorMessage
                        // on failure.
                        patientListPresenter.registerPatient(parts, new MultipartBody.Part[0]);
                    }else {
                        try {
                            HashMap<String, String> map = new HashMap<>();
                            map.put("user_id", Session.getUserId());
                            // In booking mode the card fields travel as one JSON string under
                            // "patient_details", next to user_id and type "card". The try is
                            // needed because JSONObject.put declares JSONException.
                            map.put("type", "card");
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("identification_number", cardUser.getIdentificationNumber());
                            jsonObject.put("salutation", cardUser.getTitle());
                            jsonObject.put("first_name", cardUser.getFirstName()+" "+cardUser.getMiddleName());
                            jsonObject.put("last_name", cardUser.getLastName());
                            jsonObject.put("dob", Utils.getSeparateDate(cardUser.getDob()));
                            jsonObject.put("issue_date", Utils.getSeparateDate(cardUser.getIssueDate()));
                            jsonObject.put("doctor_id", selectedDoctorId);
                            jsonObject.put("expiry_date", Utils.getSeparateDate(cardUser.getExpiyDate()));
                            jsonObject.put("latitude", Session.getLat());
                            jsonObject.put("longitude", Session.getLng());
                            map.put("patient_details", jsonObject.toString());
                            // The reply arrives through onCreateBookingSuccess, or through
                            // showErrorMessage on failure.
                            patientListPresenter.createBooking(map);
                        }catch (Exception e){
                        }
                    }
                }
            }
        });
    }

    @Override
    public void onCreateBookingSuccess(Appointment appointment) {
        hideLoading();
            showToast(getResources().getString(R.string.registration_success_message));
        Intent intent = new Intent(CardReaderRegisterActivity.this, PatientHistoryActivity.class);
        intent.putExtra("appointment", appointment);
        Session.setPatientId(appointment.getPatientId());
        startActivity(intent);
    }

    /**
     * The PatientsView callbacks that this screen never triggers are left as no-ops.
     */
    @Override
    public void onPatientSearchSuccess(ArrayList<Patient> patientArrayList) {

    }

    @Override
    public void onRegisterSuccess(RegisterPatient response) {
        hideLoading();
        // "0" is treated as a new registration; any other value gets the updated message.
        if (response.getAlreadyRegistered().equals("0")){
            showToast(getResources().getString(R.string.registration_success_message));
        }else {
            showToast(getResources().getString(R.string.updated_successfully));
        }

        // Verification forwards the appointment from the incoming intent and its patient id. The
        // new-patient path forwards the card data and the patient id from the server response.
        if (action.equals("verification")){
            Intent intent = new Intent(CardReaderRegisterActivity.this, PatientHistoryActivity.class);
            intent.putExtra("patient_id", appointment.getPatientId());
            intent.putExtra("appointment", appointment);
            Session.setPatientId(appointment.getPatientId());
            startActivity(intent);
        }else {

            Intent intent = new Intent(CardReaderRegisterActivity.this, PatientHistoryActivity.class);
            intent.putExtra("patient_details", cardUser);
            Session.setPatientId(response.getPatientId());
            startActivity(intent);
        }

    }

    @Override
    public void onVitalUploadSuccess(String status, boolean flag) {

    }

    @Override
    public void showErrorMessage(String status) {
        hideLoading();
        showToast(status);
    }

    @Override
    public void onUploadRecordSuccess(String status) {

    }

    @Override
    public void onSuccess(ArrayList<Doctor> doctorArrayList, boolean selectYOurDoctor) {
        // ArrayAdapter labels each Doctor with its toString(). The adapter and listener are
        // replaced every time a list arrives.
        doctorSpinner.setAdapter(new ArrayAdapter(CardReaderRegisterActivity.this, R.layout.spinner_item, doctorArrayList));

        doctorSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long id) {
                // The position indexes the same list given to the adapter. A spinner usually
                // reports its first item once the adapter is set, so an id can be chosen without
                // the user touching the spinner.
                selectedDoctorId = doctorArrayList.get(pos).getDoctorId();
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                // When nothing is selected, the previously chosen doctor id is kept.
                return;
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The receiver is registered here and released in onPause.
        registerReceiver(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        unRegisterConnectionReceiver(this);
    }

}
