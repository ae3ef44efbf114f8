/*
 * Drives patient search, registration, vitals and record uploads, ECG listing, registration forms,
 * bookings and location updates for a PatientsView. Each public method builds or forwards
 * parameters, calls the matching DataManager method with a RetrofitCallback, and sends the parsed
 * result to the view method for that request. Failures go to showErrorMessage, except the ECG
 * fetch, which uses onFetchEcgError. The longest path is vitals: getVitalDetails turns the Vital
 * list into per-key JSON readings with unit conversion, getVitals gathers them into one JSON
 * object, and uploadVitalParams sends that object as a string under vital_details.
 */
package com.britevan.oni.presenters;

import android.content.Context;
import android.text.TextUtils;

import com.britevan.oni.R;
import com.britevan.oni.Sessions.Session;
import com.britevan.oni.models.Appointment;
import com.britevan.oni.models.FormModel;
import com.britevan.oni.models.Patient;
import com.britevan.oni.models.RegisterPatient;
import com.britevan.oni.models.Vital;
import com.britevan.oni.retrofit.DataManager;
import com.britevan.oni.retrofit.RetrofitCallback;
import com.britevan.oni.utilities.Utils;
import com.britevan.oni.views.PatientsView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

public class PatientListPresenter {

    private PatientsView patientsView;

    public PatientListPresenter(PatientsView patientsView) {
        this.patientsView = patientsView;
    }

    /**
     * The Patient reply is unwrapped with getPatients, so the view receives the list rather than
     * the wrapper.
     */
    public void searchPatient(String searchKey) {
        DataManager.getDataManager().searchPatient(searchPatientParams(searchKey), new RetrofitCallback<Patient>() {
            @Override
            public void onSuccess(Patient patient) {
                patientsView.onPatientSearchSuccess(patient.getPatients());
            }

            @Override
            public void onError(String errorMEssage) {
                patientsView.showErrorMessage(errorMEssage);
            }
        });
    }

    /**
     * The text fields and file parts arrive already built as multipart pieces and are forwarded
     * unchanged.
     */
    public void registerPatient(HashMap<String, RequestBody> hashString, MultipartBody.Part[] files) {
        DataManager.getDataManager().registerPatient(hashString,files,new RetrofitCallback<RegisterPatient>() {
                    @Override
                    public void onSuccess(RegisterPatient registerPatient) {
                            patientsView.onRegisterSuccess(registerPatient);
                    }

                    @Override
                    public void onError(String errorMEssage) {
                           patientsView.showErrorMessage(errorMEssage);
                    }
                });
    }

    /**
     * btnClick plays no part in the request. It is final so the callback can capture it and pass
     * it back with the response. The Context is used only to read vital titles and the glucose
     * unit from string resources.
     */
    public void uploadVitals(String patientId, ArrayList<Vital> vitals, Context context,final boolean btnClick) {
        DataManager.getDataManager().saveVital(uploadVitalParams(patientId,getVitalDetails(vitals,context)),
                new RetrofitCallback<String>() {
            @Override
            public void onSuccess(String response) {
                        patientsView.onVitalUploadSuccess(response,btnClick);
            }

            @Override
            public void onError(String errorMEssage) {
                patientsView.showErrorMessage(errorMEssage);
            }
        });
    }

    /**
     * One multipart part named file_upload[] is prepared per path, in list order. An empty list
     * yields a zero-length array, so only the form fields from getUploadRecordsParams go with the
     * request.
     */
    public void uploadRecordDatas(final String patientId, ArrayList<String> imagePaths) {
        MultipartBody.Part[] uploadImagesParts = new MultipartBody.Part[imagePaths.size()];
        if (imagePaths.size() > 0) {
            for (int index = 0; index < imagePaths.size(); index++) {
                uploadImagesParts[index] = Utils.prepareFilePart("file_upload[]", imagePaths.get(index));
            }
        }

        DataManager.getDataManager().uploadRecords(getUploadRecordsParams(patientId), uploadImagesParts, new RetrofitCallback<String>() {
                    @Override
                    public void onSuccess(String response) {
                            patientsView.onUploadRecordSuccess(response);
                    }

                    @Override
                    public void onError(String errorMEssage) {
                              patientsView.showErrorMessage(errorMEssage);
                    }
                });
    }

    /**
     * Unlike the other calls in this presenter, a failure here goes to onFetchEcgError rather than
     * showErrorMessage.
     */
    public void fetchEcgList(String patientId)
    {
        DataManager.getDataManager().fetchEcgList(fetchEcgParams(patientId), new RetrofitCallback<String>() {
            @Override
            public void onSuccess(String model) {
                        patientsView.onFetchEcgList(model);
            }

            @Override
            public void onError(String errorMEssage) {
                      patientsView.onFetchEcgError(errorMEssage);
            }
        });

    }
    /**
     * Only the user id from Session is sent, and the view receives the list from getFormModelList
     * rather than the FormModel wrapper.
     */
    public void fetchPatientRegistrationForm()
    {
        HashMap<String,String> hashMap=new HashMap<>();
        hashMap.put("user_id", Session.getUserId());
               DataManager.getDataManager().fetchPatientRegistrationForm(hashMap, new RetrofitCallback<FormModel>() {
                   @Override
                   public void onSuccess(FormModel model) {
                           patientsView.onFetchPatientRegForm(model.getFormModelList());
                   }

                   @Override
                   public void onError(String errorMEssage) {
                           patientsView.showErrorMessage(errorMEssage);
                   }
               });
    }

    /**
     * The caller builds the whole map, and the reply is parsed as an Appointment for
     * onRegisterFormSuccess.
     */
    public void registerPatientWithForm(HashMap<String, String> hashMap)
    {
        DataManager.getDataManager().registerPAtientWithForm(hashMap, new RetrofitCallback<Appointment>() {
            @Override
            public void onSuccess(Appointment model) {
                    patientsView.onRegisterFormSuccess(model);
            }

            @Override
            public void onError(String errorMEssage) {
                    patientsView.showErrorMessage(errorMEssage);
            }
        });
    }

    /**
     * Same shape as registerPatientWithForm: the caller's map goes out, and an Appointment comes
     * back to onCreateBookingSuccess.
     */
    public void createBooking(HashMap<String, String> hashMap)
    {
        DataManager.getDataManager().createBooking(hashMap, new RetrofitCallback<Appointment>() {
            @Override
            public void onSuccess(Appointment response) {
                 patientsView.onCreateBookingSuccess(response);
            }

            @Override
            public void onError(String errorMEssage) {
                patientsView.showErrorMessage(errorMEssage);
            }
        });
    }
    /**
     * The caller supplies every parameter, and the success string goes to onPatientLocationUpdate.
     */
    public void updatePatientLocation(HashMap<String, String> hashMap)
    {
        DataManager.getDataManager().updatePatientLocation(hashMap, new RetrofitCallback<String>() {
            @Override
            public void onSuccess(String model) {
                  patientsView.onPatientLocationUpdate(model);
            }

            @Override
            public void onError(String errorMEssage) {
                patientsView.showErrorMessage(errorMEssage);
            }
        });
    }

    /**
     * Session id and user id come from Session at call time, and the patient id comes from the
     * caller.
     */
    private HashMap<String, String> fetchEcgParams(String patientId) {
        HashMap<String, String> hashMap = new HashMap<>();
        hashMap.put("session_id", Session.getSessionId());
        hashMap.put("user_id", Session.getUserId());
        hashMap.put("patient_id", patientId);
        return hashMap;
    }

    /**
     * Wraps one reading as an object with value and time, both kept as the given strings. A
     * JSONException is only printed, and the object is returned either way.
     */
    private JSONObject getjsonData(String val,String timeStamp){
        JSONObject vitalJsondata = new JSONObject();
        try {
            vitalJsondata.put("value", val);
            vitalJsondata.put("time", timeStamp);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return vitalJsondata;
    }

    /**
     * Matches each Vital's title against string resources, so a reading is kept only when its
     * title equals the resource text exactly. Each accepted reading must pass checkEmpty and is
     * stored under a fixed key. A later Vital with the same key overwrites an earlier one: pulse
     * can be written by both the pulse oximeter entry and the pressure entry, and the one later in
     * the list wins.
     */
    private HashMap<String, Object> getVitalDetails(ArrayList<Vital> vitals, Context context) {

        HashMap<String, Object> vitalData = new HashMap<>();
        // val is shared across loop iterations, but each branch that reads it assigns it first, so
        // no value carries over from a previous Vital.
        String val="";

        for (Vital vital : vitals) {
            //pulse oximeter - spo2, pulse
            if (vital.getTitle().equals(context.getResources().getString(R.string.pulse_oximeter))) {
                // Pulse and SpO2 from one oximeter reading share that Vital's reading time.
                if(checkEmpty(vital.getValue())) {
                    vitalData.put("pulse", getjsonData(vital.getValue(),vital.getReadingTime()));
                }
                if(checkEmpty(vital.getSPO2Value())) {
                    vitalData.put("spo2", getjsonData(vital.getSPO2Value(),vital.getReadingTime()));
                }
            }
            //Pressure
            if (vital.getTitle().equals(context.getResources().getString(R.string.pressure))) {
                if(checkEmpty(vital.getSystolicValue())) {
                    vitalData.put("systolic", getjsonData(vital.getSystolicValue(),vital.getReadingTime()));
                }
                if(checkEmpty(vital.getDiastolicValue())) {
                    vitalData.put("diastolic", getjsonData(vital.getDiastolicValue(),vital.getReadingTime()));
                }
                if(checkEmpty(vital.getPulseRateValue())) {
                    vitalData.put("pulse", getjsonData(vital.getPulseRateValue(),vital.getReadingTime()));
                }
            }

            if (vital.getTitle().equals(context.getResources().getString(R.string.temperature))) {
                val = vital.getValue();
                //Fahrenheit is converted to Celsius
                if (vital.getUnit().equals("F")) {
                    // Conversion runs only on a non-empty value; "98.6" in F becomes (98.6 - 32) *
                    // 5/9, about 37.0, kept as the full double string with no rounding. A
                    // non-numeric value makes Double.valueOf throw NumberFormatException out of
                    // this method.
                    if (!TextUtils.isEmpty(val))
                        val = String.valueOf((Double.valueOf(val) - 32) * (5.0 / 9));
                }
                // A reading of 32 F converts to "0.0", which passes checkEmpty because only the
                // exact text "0" is rejected.
                if(checkEmpty(val)) {
                    vitalData.put("temparature", getjsonData(val,vital.getReadingTime()));
                }
            }
            // A value in lb is multiplied by 0.45359 and formatted with one decimal, so "150"
            // becomes 68.0385 and then "68.0". Locale.ENGLISH keeps the decimal separator a dot on
            // any device locale. Other units pass through unconverted.
            if (vital.getTitle().equals(context.getResources().getString(R.string.weight))) {
                val = vital.getValue();
                //pounds are converted to kilograms
                if (vital.getUnit().equals("lb") && !TextUtils.isEmpty(val)) {
                    val = String.format(Locale.ENGLISH, "%.1f", Double.valueOf(vital.getValue()) * .45359);
                }
                if(checkEmpty(val)) {
                    vitalData.put("weight", getjsonData(val,vital.getReadingTime()));
                }
            }
            // Height is stored as entered, with no unit check or conversion.
            if (vital.getTitle().equals(context.getResources().getString(R.string.height))) {
                val = vital.getValue();

                //no cm or feet; just save vaue to height
                if(checkEmpty(val)) {
                    vitalData.put("height", getjsonData(val,vital.getReadingTime()));
                }
            }

            // Glucose is considered only when its raw value is non-empty. A value in the mmol/l
            // unit from resources is divided by 0.0555, so "5.5" becomes 99.099… and is formatted
            // as "99.1".
            if(vital.getTitle().equals(context.getResources().getString(R.string.glucose))){
                if (!TextUtils.isEmpty(vital.getValue())){
                    val = vital.getValue();
                   //if unit is mmol/l save to system as mg/dl
                    if (vital.getUnit().equals(context.getString(R.string.gls_unit_mmolpl))){
                        val = String.format(Locale.ENGLISH, "%.1f", Double.valueOf(vital.getValue()) / 0.0555);
                    }
                    if(checkEmpty(val)) {
                        vitalData.put("glucose", getjsonData(val,vital.getReadingTime()));
                    }
                }
            }


        }

        return vitalData;
    }
    /**
     * A value counts as present when it is non-empty and not exactly the text "0". Values such as
     * "0.0" or " 0" still count as present.
     */
    public boolean checkEmpty(String val)
    {
        return !TextUtils.isEmpty(val) && !val.contentEquals("0");
    }

    /**
     * Every upload from this presenter sends a blank title, description and upload date with
     * document_type 5. Only the patient id varies.
     */
    private static HashMap<String, RequestBody> getUploadRecordsParams(String patientId) {
        HashMap<String, RequestBody> hashMap = new HashMap<>();
        hashMap.put("patient_id", RequestBody.create(MultipartBody.FORM, patientId));
        hashMap.put("title", RequestBody.create(MultipartBody.FORM, ""));
        hashMap.put("description", RequestBody.create(MultipartBody.FORM, ""));
        hashMap.put("upload_date", RequestBody.create(MultipartBody.FORM, ""));
        hashMap.put("document_type", RequestBody.create(MultipartBody.FORM,"5"));
        return hashMap;
    }

    /**
     * device_type is fixed at "1" and event at "add". The vitals are flattened to a JSON string so
     * they fit a plain string parameter.
     */
    private HashMap<String, String> uploadVitalParams(String selectedPatientId, HashMap<String, Object> vitalDetails) {
        HashMap<String, String> hashMap = new HashMap<>();
        hashMap.put("device_type", "1");
        hashMap.put("user_id", Session.getUserId());
        hashMap.put("patient_id", selectedPatientId);
        hashMap.put("vital_details", getVitals(vitalDetails).toString());
        hashMap.put("event", "add");
        return hashMap;
    }

    /**
     * Copies the eight known keys into one JSON object. With org.json, putting a null value
     * removes the name, so a vital skipped by getVitalDetails is absent from the output rather
     * than present as null.
     */
    private JSONObject getVitals(HashMap<String, Object> vitals) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("diastolic", vitals.get("diastolic"));
            jsonObject.put("pulse", vitals.get("pulse"));
            jsonObject.put("weight", vitals.get("weight"));
            jsonObject.put("height", vitals.get("height"));
            jsonObject.put("temparature", vitals.get("temparature"));
            jsonObject.put("spo2", vitals.get("spo2"));
            jsonObject.put("systolic", vitals.get("systolic"));
            jsonObject.put("glucose", vitals.get("glucose"));
        } catch (JSONException e) {
        }
        return jsonObject;
    }

    /**
     * Spaces are removed with a literal replace, so "Jo Ann" becomes "JoAnn". The same text goes
     * out as both patient_name and mrn, and paging is fixed at limit 10 and page_number 0.
     */
    private HashMap<String, String> searchPatientParams(String searchKey) {
        HashMap<String, String> hashMap = new HashMap<>();
        hashMap.put("user_id", Session.getUserId());
        hashMap.put("patient_name", searchKey.replace(" ", ""));
        hashMap.put("mrn", searchKey.replace(" ", ""));
        hashMap.put("limit", "10");
        hashMap.put("page_number", "0");
        return hashMap;
    }

}
