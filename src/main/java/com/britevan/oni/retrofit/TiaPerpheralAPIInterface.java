/*
 * Declares the remote service's HTTP endpoints as Retrofit methods, so that a Retrofit instance
 * can generate the code that builds and sends each request. Every method is a POST to a path
 * relative to the Retrofit base URL. Each returns a Call that has not run yet, and its body is
 * read as a ResponseResult envelope: typed with a model class for some endpoints and left raw for
 * others. Bodies are encoded in one of three ways: a caller's HashMap turned into url-encoded form
 * fields, a few individually named form fields, or a multipart body of text parts plus file parts.
 * The interface holds no state; keys, values and files all come from the caller on every
 * invocation.
 */
package com.britevan.oni.retrofit;

import com.britevan.oni.models.AppData;
import com.britevan.oni.models.Appointment;
import com.britevan.oni.models.BMIResponse;
import com.britevan.oni.models.Coordinator;
import com.britevan.oni.models.Doctor;
import com.britevan.oni.models.FoodMoreInfo;
import com.britevan.oni.models.FormModel;
import com.britevan.oni.models.ICDCode;
import com.britevan.oni.models.IntakeInsurance;
import com.britevan.oni.models.MarkedImage;
import com.britevan.oni.models.MedicationSigResponse;
import com.britevan.oni.models.Medicine;
import com.britevan.oni.models.Patient;
import com.britevan.oni.models.PatientHistory;
import com.britevan.oni.models.PatientIntakeResponse;
import com.britevan.oni.models.PatientRecord;
import com.britevan.oni.models.RegisterPatient;
import com.britevan.oni.models.ResponseResult;
import com.britevan.oni.models.SearchOtherPastResponse;
import com.britevan.oni.models.User;
import com.britevan.oni.models.VitalResponse;
import com.britevan.oni.models.VitalType;

import java.util.HashMap;
import java.util.Map;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.PartMap;

/**
 * Retrofit throws IllegalArgumentException while building the request if a FieldMap or PartMap
 * holds a null key or value, so callers must fill every entry first. Each returned Call can be
 * executed or enqueued only once; a retry needs clone().
 */
public interface TiaPerpheralAPIInterface {
    /**
     * Login
     *
     * @param userMap
     * @return
     */
    @FormUrlEncoded
    @POST("login")
    Call<ResponseResult<User>> login(@FieldMap HashMap<String, String> userMap);

    /**
     * Register patient
     *
     * @param patientMap
     * @param files
     * @return
     */
    @Multipart
    @POST("patientRegistration")
    Call<ResponseResult<RegisterPatient>> registerPatient(@PartMap HashMap<String, RequestBody> patientMap, @Part MultipartBody.Part[] files);

    /**
     * Verify user id
     *
     * @param userMap
     * @param files
     * @return
     */
    @Multipart
    @POST("verifyUserId")
    Call<ResponseResult<User>> verifyUserId(@PartMap HashMap<String, RequestBody> userMap, @Part MultipartBody.Part[] files);

    /**
     * Fetch app resources
     *
     * @param appCode
     * @param version
     * @param type
     * @return
     */
    @FormUrlEncoded
    @POST("appCheck")
    Call<ResponseResult<AppData>> fetchResources(@Field("appCode") String appCode, @Field("version") String version, @Field("type") String type);

    /**
     * Password change request
     *
     * @param infoMap
     * @return
     */
    @FormUrlEncoded
    @POST("passwordChangeRequest")
    Call<ResponseResult> passwordChange(@FieldMap HashMap<String, String> infoMap);

    /**
     * Forgot password api
     *
     * @param infoMap
     * @return
     */
    @FormUrlEncoded
    @POST("forgotPassword")
    Call<ResponseResult> forgotPassWord(@FieldMap HashMap<String, String> infoMap);

    /**
     * Log out api
     *
     * @param infoMap
     * @return
     */
    @FormUrlEncoded
    @POST("logout")
    Call<ResponseResult> logOut(@FieldMap HashMap<String, String> infoMap);

    /**
     * Qr code scan data api
     * @param infoMap
     * @return
     */
    @FormUrlEncoded
    @POST("qrCodeScanData")
    Call<ResponseResult<User>> qrCodeScanData(@FieldMap HashMap<String, String> infoMap);

    /**
     * Register patient with form
     * @param infoMap
     * @return
     */
    @FormUrlEncoded
    @POST("registerPatientWithForm")
    Call<ResponseResult<Appointment>> registerPatientWithForm(@FieldMap HashMap<String, String> infoMap);

    /**
     * Patient registration form fields
     * @param infoMap
     * @return
     */
    @FormUrlEncoded
    @POST("patientRegistrationForm")
    Call<ResponseResult<FormModel>> patientRegistrationForm(@FieldMap HashMap<String, String> infoMap);

    /**
     * Fetch patient history details
     * @param infoMap
     * @return
     */
    @FormUrlEncoded
    @POST("patientHistory")
    Call<ResponseResult<PatientHistory>> fetchPatientHistory(@FieldMap HashMap<String, String> infoMap);

    /**
     * Fetch ecg list
     * @param infoMap
     * @return
     */
    @FormUrlEncoded
    @POST("fetchEcgLists")
    Call<ResponseResult> fetchEcgLists(@FieldMap HashMap<String, String> infoMap);

    /**
     * Patient intake / create appointment
     * @param infoMap
     * @return
     */
    @FormUrlEncoded
    @POST("CreateBooking")
    Call<ResponseResult<Appointment>> createBooking(@FieldMap HashMap<String, String> infoMap);

    /**
     * Fetch suggestive icd codes from this end point
     * @param infoMap
     * @return
     */
    @FormUrlEncoded
    @POST("fetchproblem")
    Call<ResponseResult<ICDCode>> fetchProblem(@FieldMap HashMap<String, String> infoMap);

    /**
     * Follow up patients list
     * @param infoMap
     * @return
     */
    @FormUrlEncoded
    @POST("followup_patientlist")
    Call<ResponseResult<Appointment>> fetchAppointmentList(@FieldMap HashMap<String, String> infoMap);

    /**
     * Api that performs finishing of patient intake process
     * @param infoMap
     * @return
     */
    @FormUrlEncoded
    @POST("finishPatientAssesment")
    Call<ResponseResult> finishPatientAssesment(@FieldMap HashMap<String, String> infoMap);

    /**
     * Get vitals list
     * @param infoMap
     * @return
     */
    @FormUrlEncoded
    @POST("fetchVitals")
    Call<ResponseResult<VitalResponse>> fetchVital(@FieldMap HashMap<String, String> infoMap);

    /**
     * save patient vital value
     * @param infoMap
     * @return
     */
    @FormUrlEncoded
    @POST("addPatientVitals")
    Call<ResponseResult> addPatientVitals(@FieldMap HashMap<String, String> infoMap);

    /**
     * Get bmi value
     * @param sessionId
     * @param patientId
     * @return
     */
    @FormUrlEncoded
    @POST("fetchVitalsBMI")
    Call<ResponseResult<BMIResponse>> fetchVitalsBMI(@Field("session_id") String sessionId, @Field("patient_id")String patientId);

    /**
     * Get the marked images list
     * @param infoMap
     * @return
     */
    @FormUrlEncoded
    @POST("fetchMarkedImages")
    Call<ResponseResult<MarkedImage>> fetchMarkedImages(@FieldMap HashMap<String, String> infoMap);

    /**
     * Upload marked images
     * @param infoMap
     * @param files
     * @return
     */
    @Multipart
    @POST("saveMarkedImages")
    Call<ResponseResult> saveMarkedImages(@PartMap Map<String, RequestBody> infoMap, @Part MultipartBody.Part[] files);

    /**
     * Api's that fetch the markvisit(patient intake) fields
     * @param infoMap
     * @return
     */
    @FormUrlEncoded
    @POST("fetchpatientinformation")
    Call<ResponseResult<PatientIntakeResponse>> fetchPatientInformation(@FieldMap HashMap<String, String> infoMap);
    /**
     * Each map entry becomes one url-encoded form field in the map's iteration order, so a map
     * {a=1, b=2} is sent as a body like a=1&b=2.
     */
    @FormUrlEncoded
    @POST("fetchStateList")
    Call<ResponseResult<PatientIntakeResponse>> fetchIntakeStateList(@FieldMap HashMap<String, String> infoMap);
    /**
     * Reuses PatientIntakeResponse like the state list, so that one model class must hold the
     * fields returned by every endpoint declared with it.
     */
    @FormUrlEncoded
    @POST("fetchCityList")
    Call<ResponseResult<PatientIntakeResponse>> fetchIntakeCityList(@FieldMap HashMap<String, String> infoMap);
    /**
     * The quoted path, not the Java method name, decides the URL; renaming the method leaves the
     * request unchanged, while editing the path string targets another endpoint.
     */
    @FormUrlEncoded
    @POST("savePatientInformation")
    Call<ResponseResult> saveIntakePatientInformation(@FieldMap HashMap<String, String> infoMap);

    /**
     * Its response is typed as PatientIntakeResponse, like most intake lookups, while the separate
     * deleteallergy path further down returns only the raw envelope.
     */
    @FormUrlEncoded
    @POST("fetchallergylist")
    Call<ResponseResult<PatientIntakeResponse>> fetchMedicationAllergies(@FieldMap HashMap<String, String> infoMap);
    /**
     * Reads with the typed envelope; the writes to editactivemedication and deleteactivemedication
     * declare a raw ResponseResult, so their callers see no typed payload.
     */
    @FormUrlEncoded
    @POST("fetchactivemedicationlist")
    Call<ResponseResult<PatientIntakeResponse>> fetchIntakeActiveMedications(@FieldMap HashMap<String, String> infoMap);
    /**
     * Named save but posts to "editactivemedication"; match calls to server behaviour by this path
     * string.
     */
    @FormUrlEncoded
    @POST("editactivemedication")
    Call<ResponseResult> saveIntakeMedications(@FieldMap HashMap<String, String> infoMap);
    /**
     * Same request shape as the other intake fetches: one form field per map entry, no files.
     */
    @FormUrlEncoded
    @POST("fetchpastmedicationlist")
    Call<ResponseResult<PatientIntakeResponse>> fetchPastMedications(@FieldMap HashMap<String, String> infoMap);
    /**
     * Shares its response type with the search endpoint two declarations below, so both decode
     * into the same fields.
     */
    @FormUrlEncoded
    @POST("fetchcurrentproblem")
    Call<ResponseResult<PatientIntakeResponse>> fetchIntakeCurrentProblems(@FieldMap HashMap<String, String> infoMap);
    /**
     * A separate path from fetchcurrentproblem, with the same form encoding and response model.
     */
    @FormUrlEncoded
    @POST("searchcurrentproblem")
    Call<ResponseResult<PatientIntakeResponse>> fetchIntakeCurrentProblemsSearch(@FieldMap HashMap<String, String> infoMap);
    /**
     * Declares PatientIntakeResponse as the payload; the save call that follows returns only the
     * raw envelope.
     */
    @FormUrlEncoded
    @POST("fetchcontraindicationsfields")
    Call<ResponseResult<PatientIntakeResponse>> fetchContraIndicationFields(@FieldMap HashMap<String, String> infoMap);
    /**
     * Raw ResponseResult: the body's payload is not bound to any model class here.
     */
    @FormUrlEncoded
    @POST("savecontraindications")
    Call<ResponseResult> saveContraIndicationInformation(@FieldMap HashMap<String, String> infoMap);
    /**
     * Deletion is a POST with form fields like every other call here; no other HTTP method is
     * declared in this interface.
     */
    @FormUrlEncoded
    @POST("deleteactivemedication")
    Call<ResponseResult> deleteActiveMedication(@FieldMap HashMap<String, String> infoMap);
    /**
     * Posts to "deletecurrentproblem", distinct from "deleteproblem" further down.
     */
    @FormUrlEncoded
    @POST("deletecurrentproblem")
    Call<ResponseResult> deleteIntakeCurrentProblems(@FieldMap HashMap<String, String> infoMap);
    /**
     * Posts to "savecurrentproblem", distinct from the "saveproblem" path declared later.
     */
    @FormUrlEncoded
    @POST("savecurrentproblem")
    Call<ResponseResult> saveIntakeCurrentProblems(@FieldMap HashMap<String, String> infoMap);
    /**
     * The path string is lower case while its save counterpart uses mixed case; each is sent
     * exactly as written.
     */
    @FormUrlEncoded
    @POST("fetchsocialhistory")
    Call<ResponseResult<PatientIntakeResponse>> fetchSocialHistoryFields(@FieldMap HashMap<String, String> infoMap);
    /**
     * Named saveSocialHistory but posts to "saveSocialHistoryFields".
     */
    @FormUrlEncoded
    @POST("saveSocialHistoryFields")
    Call<ResponseResult> saveSocialHistory(@FieldMap HashMap<String, String> infoMap);
    /**
     * Fetch and save paths differ in case ("fetchautofields" vs "saveAutofields"), and each must
     * match the server as written.
     */
    @FormUrlEncoded
    @POST("fetchautofields")
    Call<ResponseResult<PatientIntakeResponse>> fetchAutoFields(@FieldMap HashMap<String, String> infoMap);
    /**
     * Raw envelope; only the common ResponseResult fields are declared for the caller.
     */
    @FormUrlEncoded
    @POST("saveAutofields")
    Call<ResponseResult> saveAutoInformation(@FieldMap HashMap<String, String> infoMap);
    /**
     * Method name and path differ ("fetchCompensationFields" vs "fetchworkerscompensationfields").
     */
    @FormUrlEncoded
    @POST("fetchworkerscompensationfields")
    Call<ResponseResult<PatientIntakeResponse>> fetchCompensationFields(@FieldMap HashMap<String, String> infoMap);
    /**
     * Named saveWorkerInformation but posts to "saveWorkersCompensation".
     */
    @FormUrlEncoded
    @POST("saveWorkersCompensation")
    Call<ResponseResult> saveWorkerInformation(@FieldMap HashMap<String, String> infoMap);
    /**
     * Typed fetch whose result shares PatientIntakeResponse with the other intake sections.
     */
    @FormUrlEncoded
    @POST("fetchemploymentfields")
    Call<ResponseResult<PatientIntakeResponse>> fetchEmploymentFields(@FieldMap HashMap<String, String> infoMap);
    /**
     * Named saveEmploymentInformation but posts to "saveEmployment".
     */
    @FormUrlEncoded
    @POST("saveEmployment")
    Call<ResponseResult> saveEmploymentInformation(@FieldMap HashMap<String, String> infoMap);
    /**
     * One of three related lookups below, each at its own path and all decoding into
     * PatientIntakeResponse.
     */
    @FormUrlEncoded
    @POST("getPatientRelationship")
    Call<ResponseResult<PatientIntakeResponse>> getPatientRelationship(@FieldMap HashMap<String, String> infoMap);
    /**
     * Named fetchCountryRelationship but posts to "getCountryRelationship".
     */
    @FormUrlEncoded
    @POST("getCountryRelationship")
    Call<ResponseResult<PatientIntakeResponse>> fetchCountryRelationship(@FieldMap HashMap<String, String> infoMap);
    /**
     * Named getRelationshipDetails but posts to "getFamilymedicalHistory".
     */
    @FormUrlEncoded
    @POST("getFamilymedicalHistory")
    Call<ResponseResult<PatientIntakeResponse>> getRelationshipDetails(@FieldMap HashMap<String, String> infoMap);
    /**
     * Named saveRelationshipDetails but posts to "familymedicalhistoryreg".
     */
    @FormUrlEncoded
    @POST("familymedicalhistoryreg")
    Call<ResponseResult> saveRelationshipDetails(@FieldMap HashMap<String, String> infoMap);
    /**
     * Typed fetch; the save below posts to "saveEthnicity", not "saveEthnicityFields".
     */
    @FormUrlEncoded
    @POST("fetchethnicityfields")
    Call<ResponseResult<PatientIntakeResponse>> fetchEthnicityFields(@FieldMap HashMap<String, String> infoMap);
    /**
     * Named saveEthnicityFields but posts to "saveEthnicity".
     */
    @FormUrlEncoded
    @POST("saveEthnicity")
    Call<ResponseResult> saveEthnicityFields(@FieldMap HashMap<String, String> infoMap);
    /**
     * Typed fetch paired with savePatientRaceInformation below.
     */
    @FormUrlEncoded
    @POST("fetchracefields")
    Call<ResponseResult<PatientIntakeResponse>> fetchRaceFields(@FieldMap HashMap<String, String> infoMap);
    /**
     * Method name and path match here; the raw envelope carries no typed payload.
     */
    @FormUrlEncoded
    @POST("savePatientRaceInformation")
    Call<ResponseResult> savePatientRaceInformation(@FieldMap HashMap<String, String> infoMap);
    /**
     * Typed fetch; its save counterpart posts to the mixed-case "InTakepastmedicalhistorySave".
     */
    @FormUrlEncoded
    @POST("fetchpastmedicalhistory")
    Call<ResponseResult<PatientIntakeResponse>> fetchPastMedicalHistoryFields(@FieldMap HashMap<String, String> infoMap);
    /**
     * Typed fetch; its save counterpart posts to "InTakepastsurgicalhistorySave".
     */
    @FormUrlEncoded
    @POST("fetchpastsurgicalhistory")
    Call<ResponseResult<PatientIntakeResponse>> fetchPastSurgicalHistoryFields(@FieldMap HashMap<String, String> infoMap);
    /**
     * Posts to "saveproblem", separate from "savecurrentproblem" above.
     */
    @FormUrlEncoded
    @POST("saveproblem")
    Call<ResponseResult> saveProblem(@FieldMap HashMap<String, String> infoMap);
    /**
     * Named deleteallergies but posts to the singular "deleteallergy".
     */
    @FormUrlEncoded
    @POST("deleteallergy")
    Call<ResponseResult> deleteallergies(@FieldMap HashMap<String, String> infoMap);
    /**
     * Posts to "deleteproblem", separate from "deletecurrentproblem" above.
     */
    @FormUrlEncoded
    @POST("deleteproblem")
    Call<ResponseResult> deleteProblem(@FieldMap HashMap<String, String> infoMap);
    @FormUrlEncoded
    @POST("InTakepastmedicalhistorySave")
    Call<ResponseResult> savePastMedicalHistory(@FieldMap HashMap<String, String> infoMap);
    /**
     * Same casing as the medical-history save: capital I, then lower case.
     */
    @FormUrlEncoded
    @POST("InTakepastsurgicalhistorySave")
    Call<ResponseResult> savePastSurgicalHistory(@FieldMap HashMap<String, String> infoMap);
    /**
     * Decodes into SearchOtherPastResponse rather than PatientIntakeResponse, so search results
     * have their own model.
     */
    @FormUrlEncoded
    @POST("searchgethistory")
    Call<ResponseResult<SearchOtherPastResponse>> searchPastMedicalHistory(@FieldMap HashMap<String, String> infoMap);
    /**
     * Lower-case "inTake" prefix, unlike the two history saves above.
     */
    @FormUrlEncoded
    @POST("inTakepastmedicalhistorySaveOthers")
    Call<ResponseResult> addOtherPastHistory(@FieldMap HashMap<String, String> infoMap);
    /**
     * Delete counterpart of the add call above, with the same form encoding.
     */
    @FormUrlEncoded
    @POST("inTakepastmedicalhistoryDeleteOthers")
    Call<ResponseResult> deleteOtherPastHistory(@FieldMap HashMap<String, String> infoMap);
    /**
     * Surgical twin of addOtherPastHistory at its own "inTake…SaveOthers" path.
     */
    @FormUrlEncoded
    @POST("inTakepastsurgicalhistorySaveOthers")
    Call<ResponseResult> addOtherSurgicalHistory(@FieldMap HashMap<String, String> infoMap);
    /**
     * Removes through a POST of form fields; the raw envelope gives no typed result.
     */
    @FormUrlEncoded
    @POST("inTakepastsurgicalhistoryDeleteOthers")
    Call<ResponseResult> deleteOtherSurgicalHistory(@FieldMap HashMap<String, String> infoMap);
    /**
     * Typed fetch paired with saveReviewInformation below.
     */
    @FormUrlEncoded
    @POST("fetchreviewsystem")
    Call<ResponseResult<PatientIntakeResponse>> fetchReviewFields(@FieldMap HashMap<String, String> infoMap);
    /**
     * Raw envelope; the paths are "fetchreviewsystem" and "savereviewsystem", not the method
     * names.
     */
    @FormUrlEncoded
    @POST("savereviewsystem")
    Call<ResponseResult> saveReviewInformation(@FieldMap HashMap<String, String> infoMap);

    /**
     * Multipart call with a single file Part rather than an array. Retrofit skips a null Part, so
     * the request can go out with text parts only. It accepts any Map, not just HashMap.
     */
    @Multipart
    @POST("saveinsurance")
    Call<ResponseResult> saveIntakeInsurance(@PartMap Map<String, RequestBody> infoMap, @Part MultipartBody.Part file);
    /**
     * Form-encoded delete, unlike its multipart save above.
     */
    @FormUrlEncoded
    @POST("deleteinsurance")
    Call<ResponseResult> deleteIntakeInsurance(@FieldMap HashMap<String, String> infoMap);

    /**
     * Decodes into IntakeInsurance, not PatientIntakeResponse.
     */
    @FormUrlEncoded
    @POST("fetchinsurancepreset")
    Call<ResponseResult<IntakeInsurance>> fetchIntakeInsurancePresetData(@FieldMap HashMap<String, String> infoMap);
    /**
     * Shares IntakeInsurance with the preset fetch, so one model must fit both responses.
     */
    @FormUrlEncoded
    @POST("fetchinsurancelist")
    Call<ResponseResult<IntakeInsurance>> fetchPatientInsuranceList(@FieldMap HashMap<String, String> infoMap);

    /**
     * Typed with Coordinator.
     */
    @FormUrlEncoded
    @POST("fetchCoordinatorsList")
    Call<ResponseResult<Coordinator>> fetchCoordinatorList(@FieldMap HashMap<String, String> infoMap);

    /**
     * Typed with Doctor; same request shape as the coordinator list.
     */
    @FormUrlEncoded
    @POST("fetchDoctorsList")
    Call<ResponseResult<Doctor>> fetchDoctorList(@FieldMap HashMap<String, String> infoMap);

    /**
     * Named updatePatientLocation but posts to "savePatientLocation".
     */
    @FormUrlEncoded
    @POST("savePatientLocation")
    Call<ResponseResult> updatePatientLocation(@FieldMap HashMap<String, String> infoMap);

    @Multipart
    @POST("uploadrecords")
    Call<ResponseResult> uploadPatientRecords(@PartMap Map<String, RequestBody> infoMap, @Part MultipartBody.Part[] files);

    /**
     * Named fetchPatientRecords but posts to "uploadHistory". The upload itself is the multipart
     * call above.
     */
    @FormUrlEncoded
    @POST("uploadHistory")
    Call<ResponseResult<PatientRecord>> fetchPatientRecords(@FieldMap HashMap<String, String> infoMap);

    /**
     * Decodes into MedicationSigResponse.
     */
    @FormUrlEncoded
    @POST("fetchActiveMedicationPreList")
    Call<ResponseResult<MedicationSigResponse>> fetchActiveMedicationPreList(@FieldMap HashMap<String, String> infoMap);

    /**
     * Search patient
     * @param infoMap
     * @return
     */
    @FormUrlEncoded
    @POST("searchpatientlist")
    Call<ResponseResult<Patient>> searchPatient(@FieldMap HashMap<String, String> infoMap);

    /**
     * A separate path from addPatientVitals; the two are independent declarations with the same
     * form encoding.
     */
    @FormUrlEncoded
    @POST("saveVitalsNew")
    Call<ResponseResult> saveVitals(@FieldMap HashMap<String, String> infoMap);

    /**
     * The method name repeats the path string character for character, so changing one does not
     * change the other.
     */
    @FormUrlEncoded
    @POST("saveFoodandDiseasesmMoreinfo")
    Call<ResponseResult> saveFoodandDiseasesmMoreinfo(@FieldMap HashMap<String, String> infoMap);

    /**
     * Decodes into FoodMoreInfo; the path string is sent exactly as written.
     */
    @FormUrlEncoded
    @POST("fetchPatientInatkeinfo")
    Call<ResponseResult<FoodMoreInfo>> fetchPatientInatkeinfo(@FieldMap HashMap<String, String> infoMap);

    /**
     * Decodes into VitalType, separate from the VitalResponse used by fetchVital.
     */
    @FormUrlEncoded
    @POST("getRelatedVitals")
    Call<ResponseResult<VitalType>> getRelatedVitals(@FieldMap HashMap<String, String> infoMap);

    /**
     * Decodes into Medicine; like every form call here, a null map value fails before sending.
     */
    @FormUrlEncoded
    @POST("getMedicineList")
    Call<ResponseResult<Medicine>> getMedicineList(@FieldMap HashMap<String, String> infoMap);
}
