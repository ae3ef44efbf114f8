/*
 * Registers a patient from scanned card data, which arrives as an Appointment in the "appointment"
 * extra. The user picks a doctor, and the booking is created. onCreate reads the extra, requests
 * the doctor list and fills the text views. The doctor list response fills the spinner, and the
 * spinner's selection sets selectedDoctorId. The register button checks that id, then sends the
 * card fields plus the doctor as a JSON string through createBooking. A successful booking stores
 * the patient id in Session and opens PatientHistoryActivity.
 */
package com.britevan.oni.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.britevan.oni.R;
import com.britevan.oni.Sessions.Session;
import com.britevan.oni.models.Appointment;
import com.britevan.oni.models.Doctor;
import com.britevan.oni.models.RegisterPatient;
import com.britevan.oni.presenters.DoctorlistPresenter;
import com.britevan.oni.presenters.PatientListPresenter;
import com.britevan.oni.utilities.Utils;
import com.britevan.oni.views.DoctorListView;
import com.britevan.oni.views.PatientsView;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class QRCodeRegistrationActivity extends BaseActivity implements PatientsView, DoctorListView {

    private TextView name, address, gender, dob,uid;
    private Button register;
    private Spinner doctorSpinner;
    /**
     * Stays null until the spinner reports a selection, and register refuses to proceed while it
     * is empty.
     */
    private String selectedDoctorId;
    private Appointment appointment;
    private PatientListPresenter patientListPresenter;
    private DoctorlistPresenter doctorlistPresenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qrcode_registration);
        setToolBar(getResources().getString(R.string.new_patient_id));
        setNavigationDrawer();
        patientListPresenter = new PatientListPresenter(this);
        doctorlistPresenter = new DoctorlistPresenter(this);
        initControls();
        // bindViews reads appointment without a check, so this screen must be started with the
        // "appointment" extra.
        if (getIntent().hasExtra("appointment"))
            appointment = getIntent().getParcelableExtra("appointment");
        HashMap<String, String> queryMap = new HashMap<>();
        queryMap.put("user_id", Session.getUserId());
        // The doctor list is requested for the logged-in user; the response arrives in onSuccess.
        doctorlistPresenter.fetchDoctorList(queryMap, false);
        bindViews();
    }

    private void initControls() {
        name = findViewById(R.id.txtName);
        dob = findViewById(R.id.txtdob);
        address = findViewById(R.id.txtAddress);
        uid = findViewById(R.id.txtNumber);
        gender = findViewById(R.id.txtGender);
        register = findViewById(R.id.btnRegister);
        doctorSpinner = findViewById(R.id.spinnerDoctor);
    }

    private void bindViews() {

        // Each field is set only when the card supplied it, so missing values keep the layout's
        // default text.
        if (!TextUtils.isEmpty(appointment.getPatientName())) {
            name.setText(appointment.getPatientName());
        }
        if (!TextUtils.isEmpty(appointment.getUid())) {
            uid.setText(appointment.getUid());
        }
        if (!TextUtils.isEmpty(appointment.getAddress())) {
            address.setText(appointment.getAddress());
        }
        if (!TextUtils.isEmpty(appointment.getSex())) {
            gender.setText(appointment.getSex());
        }
        if (!TextUtils.isEmpty(appointment.getDob())) {
            dob.setText(appointment.getDob());
        }
        register.setOnClickListener((View v) -> {
            if(TextUtils.isEmpty(selectedDoctorId)){
                showToast(getResources().getString(R.string.please_select_doctor));
            }else{
                try {
                    HashMap<String, String> queryMap = new HashMap<>();
                    queryMap.put("user_id", Session.getUserId());
                    queryMap.put("type","card");
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("identification_number", appointment.getUid());
                    jsonObject.put("first_name", appointment.getPatientName());
                    jsonObject.put("doctor_id", selectedDoctorId);
                    // The card's date is passed with the source pattern dd/MM/yyyy and the target
                    // pattern yyyy-MM-dd.
                    jsonObject.put("dob", Utils.convertDate("dd/MM/yyyy",appointment.getDob(),"yyyy-MM-dd"));
                    jsonObject.put("latitude", Session.getLat());
                    jsonObject.put("logitude", Session.getLng());
                    jsonObject.put("gender", appointment.getSex());
                    jsonObject.put("address",appointment.getAddress());
                    // Patient fields travel as one JSON string under patient_details, next to
                    // user_id and type "card".
                    queryMap.put("patient_details", jsonObject.toString());
                    patientListPresenter.createBooking(queryMap);
                }catch (Exception e){

                }
            }
        });
    }

    @Override
    public void onCreateBookingSuccess(Appointment appointment) {
        hideLoading();
        showToast(getResources().getString(R.string.registration_success_message));
        Intent intent = new Intent(this, PatientHistoryActivity.class);
        intent.putExtra("appointment", appointment);
        // The patient id from the booking result is stored in Session before the history screen
        // opens.
        Session.setPatientId(appointment.getPatientId());
        startActivity(intent);

    }

    @Override
    public void onRegisterSuccess(RegisterPatient response) {
        // An "0" from getAlreadyRegistered means a new patient; anything else shows the
        // already-registered message. Both cases continue to the history screen with the
        // appointment from the intent.
        if(response.getAlreadyRegistered().equals("0")){
            showToast(getResources().getString(R.string.registration_success_message));
        }else{
            showToast(getResources().getString(R.string.already_registered_patient));
        }
        Intent intent = new Intent(this, PatientHistoryActivity.class);
        intent.putExtra("appointment", appointment);
        Session.setPatientId(response.getPatientId());
        startActivity(intent);
    }

    @Override
    public void showErrorMessage(String message) {
        hideLoading();
        showToast(message);
    }

    @Override
    public void onSuccess(ArrayList<Doctor> doctorArrayList, boolean isFromSearch) {
        // The spinner shows each Doctor through its toString. Positions in the spinner match
        // positions in doctorArrayList, which the listener uses to pick the id.
        doctorSpinner.setAdapter(new ArrayAdapter<Doctor>(this, R.layout.spinner_item, doctorArrayList));
        doctorSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                selectedDoctorId = doctorArrayList.get(position).getDoctorId();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

    }
}
