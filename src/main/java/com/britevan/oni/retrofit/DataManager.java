/*
 * Sends every REST call of the app through one lazily created instance that holds a Retrofit
 * interface built in setUrl. Each public method hands its Retrofit call to enqueue, which forwards
 * the reply data, or to enqueueMessage, which forwards the server's message text. Both go through
 * send, which unwraps the ResponseResult envelope and chooses onSuccess or onError. Because setUrl
 * rebuilds the interface, calls made before init or a later setUrl go to whatever address was set
 * last.
 */
package com.britevan.oni.retrofit;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.britevan.oni.R;
import com.britevan.oni.Sessions.Session;
import com.britevan.oni.app.TiaPerpheralApp;
import com.britevan.oni.models.AppData;
import com.britevan.oni.models.Appointment;
import com.britevan.oni.models.Coordinator;
import com.britevan.oni.models.Doctor;
import com.britevan.oni.models.FoodMoreInfo;
import com.britevan.oni.models.FormModel;
import com.britevan.oni.models.ICDCode;
import com.britevan.oni.models.MarkedImage;
import com.britevan.oni.models.Patient;
import com.britevan.oni.models.PatientHistory;
import com.britevan.oni.models.PatientIntakeResponse;
import com.britevan.oni.models.PatientRecord;
import com.britevan.oni.models.RegisterPatient;
import com.britevan.oni.models.ResponseResult;
import com.britevan.oni.models.User;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * The app's one way to the REST server. Every reply is a ResponseResult: status 1 hands its data
 * (or, for calls without data, its message) to onSuccess; anything else reaches onError as text.
 * Until a server is stored, calls go to the app-check address (R.string.app_check_url). Replies
 * arrive on the main thread, as the screens touch their views in them.
 */
public class DataManager {
    /**
     * Created on the first getDataManager call and then reused for the life of the process.
     */
    private static DataManager dataManager;
    /**
     * Replaced whenever setUrl runs; calls already queued keep the instance they were made with.
     */
    private TiaPerpheralAPIInterface apiInterface;
    private String baseUrl;
    private String nodeUrl;

    private DataManager() {
        // Starts on the app-check address, so apiInterface is never null even before a server is
        // stored.
        setUrl(TiaPerpheralApp.getAppContext().getString(R.string.app_check_url));
    }

    public static DataManager getDataManager() {
        if (dataManager == null) {
            dataManager = new DataManager();
        }
        return dataManager;
    }

    /**
     * Points the calls at the stored server, e.g. after a process restart.
     */
    public void init() {
        // Each stored address replaces the current one only if it is non-empty; otherwise the
        // current value is kept.
        if (!TextUtils.isEmpty(Session.getBaseUrl())) {
            setUrl(Session.getBaseUrl());
        }
        if (!TextUtils.isEmpty(Session.getNodeUrl())) {
            setNodeUrl(Session.getNodeUrl());
        }
    }

    public void setUrl(String url) {
        // Retrofit requires a base URL that ends in a slash, so one is added when missing; for
        // example, host/api becomes host/api/, while host/api/ is left as is.
        baseUrl = url.endsWith("/") ? url : url + "/";
        // Builds a new client on every call, with a 30-second connect timeout and a 60-second read
        // timeout.
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .build();
        // Posting callbacks to the main looper makes every onSuccess and onError run on the main
        // thread.
        apiInterface = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(client)
                .callbackExecutor(new Handler(Looper.getMainLooper())::post)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(TiaPerpheralAPIInterface.class);
    }

    public void setNodeUrl(String url) {
        // Only stores the value; the Retrofit instance built by setUrl is unchanged.
        nodeUrl = url;
    }

    private <T> void enqueue(Call<ResponseResult<T>> call, RetrofitCallback<T> callback) {
        // The callback receives the envelope's data, typed as T.
        send(call, callback, false);
    }

    /**
     * For calls that carry no data: the server's message is what the screens show.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private void enqueueMessage(Call<ResponseResult> call, RetrofitCallback<String> callback) {
        // The raw cast lets the untyped envelope call reuse send; with message set to true,
        // onSuccess receives getMessage, a String, so the unchecked cast in send holds.
        send((Call) call, callback, true);
    }

    @SuppressWarnings("unchecked")
    private <T, D> void send(Call<ResponseResult<T>> call, RetrofitCallback<D> callback, boolean message) {
        call.enqueue(new Callback<ResponseResult<T>>() {
            @Override
            public void onResponse(Call<ResponseResult<T>> call, Response<ResponseResult<T>> response) {
                // Retrofit gives a null body for a non-2xx status or an empty reply; for example,
                // an HTTP 500 reaches onError as "Server error 500".
                ResponseResult<T> result = response.body();
                if (result == null) {
                    callback.onError("Server error " + response.code());
                } else if (result.getStatus() == 1) {
                    // Picks the message or the data according to the flag set by enqueue or
                    // enqueueMessage.
                    callback.onSuccess((D) (message ? result.getMessage() : result.getData()));
                } else {
                    callback.onError(result.getMessage());
                }
            }

            @Override
            public void onFailure(Call<ResponseResult<T>> call, Throwable t) {
                // Every transport failure, including a reply body that cannot be parsed, shows the
                // same no-internet text; the Throwable is not reported.
                callback.onError(TiaPerpheralApp.getAppContext().getString(R.string.error_no_internet_connection));
            }
        });
    }

    public void fetchResources(String appCode, String version, RetrofitCallback<AppData> callback) {
        // Passes the fixed value "Cart" as the third argument alongside the caller's app code and
        // version.
        enqueue(apiInterface.fetchResources(appCode, version, "Cart"), callback);
    }

    public void login(HashMap<String, String> params, RetrofitCallback<User> callback) {
        enqueue(apiInterface.login(params), callback);
    }

    public void logOut(HashMap<String, String> params, RetrofitCallback<String> callback) {
        // Logout carries no data, so the caller receives the server's message.
        enqueueMessage(apiInterface.logOut(params), callback);
    }

    public void qrCodeScanData(HashMap<String, String> params, RetrofitCallback<User> callback) {
        enqueue(apiInterface.qrCodeScanData(params), callback);
    }

    public void verifyUserId(HashMap<String, RequestBody> params, MultipartBody.Part[] files, RetrofitCallback<User> callback) {
        // Multipart call: text parts go in params and the files as parts; the reply data is read
        // as a User.
        enqueue(apiInterface.verifyUserId(params, files), callback);
    }

    public void changePassWord(HashMap<String, String> params, RetrofitCallback<String> callback) {
        // Uses the interface method passwordChange.
        enqueueMessage(apiInterface.passwordChange(params), callback);
    }

    public void forgotPassWord(HashMap<String, String> params, RetrofitCallback<String> callback) {
        enqueueMessage(apiInterface.forgotPassWord(params), callback);
    }

    public void fetchAppointmentList(HashMap<String, String> params, RetrofitCallback<Appointment> callback) {
        enqueue(apiInterface.fetchAppointmentList(params), callback);
    }

    public void fetchDoctorList(HashMap<String, String> params, RetrofitCallback<Doctor> callback) {
        enqueue(apiInterface.fetchDoctorList(params), callback);
    }

    public void fetchCoordinatorList(HashMap<String, String> params, RetrofitCallback<Coordinator> callback) {
        enqueue(apiInterface.fetchCoordinatorList(params), callback);
    }

    public void finishPatientAssesment(HashMap<String, String> params, RetrofitCallback<String> callback) {
        enqueueMessage(apiInterface.finishPatientAssesment(params), callback);
    }

    public void saveMarkedImages(HashMap<String, RequestBody> params, MultipartBody.Part[] files, RetrofitCallback<String> callback) {
        enqueueMessage(apiInterface.saveMarkedImages(params, files), callback);
    }

    public void fetchMarkedImages(HashMap<String, String> params, RetrofitCallback<MarkedImage> callback) {
        enqueue(apiInterface.fetchMarkedImages(params), callback);
    }

    public void fetchPatientHistory(HashMap<String, String> params, RetrofitCallback<PatientHistory> callback) {
        enqueue(apiInterface.fetchPatientHistory(params), callback);
    }

    public void saveFoodandDiseasesmMoreinfo(HashMap<String, String> params, RetrofitCallback<String> callback) {
        enqueueMessage(apiInterface.saveFoodandDiseasesmMoreinfo(params), callback);
    }

    public void fetchPatientInatkeinfo(HashMap<String, String> params, RetrofitCallback<FoodMoreInfo> callback) {
        enqueue(apiInterface.fetchPatientInatkeinfo(params), callback);
    }

    public void fetchPatientRecords(HashMap<String, String> params, RetrofitCallback<PatientRecord> callback) {
        enqueue(apiInterface.fetchPatientRecords(params), callback);
    }

    public void uploadRecords(HashMap<String, RequestBody> params, MultipartBody.Part[] files, RetrofitCallback<String> callback) {
        enqueueMessage(apiInterface.uploadPatientRecords(params, files), callback);
    }

    public void searchPatient(HashMap<String, String> params, RetrofitCallback<Patient> callback) {
        enqueue(apiInterface.searchPatient(params), callback);
    }

    public void registerPatient(HashMap<String, RequestBody> params, MultipartBody.Part[] files, RetrofitCallback<RegisterPatient> callback) {
        enqueue(apiInterface.registerPatient(params, files), callback);
    }

    public void saveVital(HashMap<String, String> params, RetrofitCallback<String> callback) {
        enqueueMessage(apiInterface.saveVitals(params), callback);
    }

    public void fetchEcgList(HashMap<String, String> params, RetrofitCallback<String> callback) {
        // Goes through enqueueMessage, so the caller receives the envelope's message text rather
        // than its data.
        enqueueMessage(apiInterface.fetchEcgLists(params), callback);
    }

    public void fetchPatientRegistrationForm(HashMap<String, String> params, RetrofitCallback<FormModel> callback) {
        // The FormModel returned is the wrapper; the questions are in its "form" list.
        enqueue(apiInterface.patientRegistrationForm(params), callback);
    }

    public void registerPAtientWithForm(HashMap<String, String> params, RetrofitCallback<Appointment> callback) {
        // Sends the filled registration form; the reply data is read as an Appointment, the same
        // type createBooking returns.
        enqueue(apiInterface.registerPatientWithForm(params), callback);
    }

    public void createBooking(HashMap<String, String> params, RetrofitCallback<Appointment> callback) {
        enqueue(apiInterface.createBooking(params), callback);
    }

    public void updatePatientLocation(HashMap<String, String> params, RetrofitCallback<String> callback) {
        enqueueMessage(apiInterface.updatePatientLocation(params), callback);
    }

    public void fetchProblem(HashMap<String, String> params, RetrofitCallback<ICDCode> callback) {
        // Returns the ICDCode wrapper; InTakeFormPresenter reads its icd_list.
        enqueue(apiInterface.fetchProblem(params), callback);
    }

    public void saveProblem(HashMap<String, String> params, RetrofitCallback<String> callback) {
        enqueueMessage(apiInterface.saveProblem(params), callback);
    }

    public void deleteProblem(HashMap<String, String> params, RetrofitCallback<String> callback) {
        enqueueMessage(apiInterface.deleteProblem(params), callback);
    }

    public void searchCurrentProblem(HashMap<String, String> params, RetrofitCallback<PatientIntakeResponse> callback) {
        // Uses the interface method fetchIntakeCurrentProblemsSearch.
        enqueue(apiInterface.fetchIntakeCurrentProblemsSearch(params), callback);
    }

    public void getPatientRelationship(HashMap<String, String> params, RetrofitCallback<PatientIntakeResponse> callback) {
        // This call and the race and compensation field fetches below all return a
        // PatientIntakeResponse.
        enqueue(apiInterface.getPatientRelationship(params), callback);
    }

    public void getRelationshipDetails(HashMap<String, String> params, RetrofitCallback<PatientIntakeResponse> callback) {
        enqueue(apiInterface.getRelationshipDetails(params), callback);
    }

    public void saveRelationshipDetails(HashMap<String, String> params, RetrofitCallback<String> callback) {
        enqueueMessage(apiInterface.saveRelationshipDetails(params), callback);
    }

    public void fetchRaceFields(HashMap<String, String> params, RetrofitCallback<PatientIntakeResponse> callback) {
        enqueue(apiInterface.fetchRaceFields(params), callback);
    }

    public void savePatientRaceInformation(HashMap<String, String> params, RetrofitCallback<String> callback) {
        enqueueMessage(apiInterface.savePatientRaceInformation(params), callback);
    }

    public void fetchCompensationFields(HashMap<String, String> params, RetrofitCallback<PatientIntakeResponse> callback) {
        enqueue(apiInterface.fetchCompensationFields(params), callback);
    }

    public void saveWorkerInformation(HashMap<String, String> params, RetrofitCallback<String> callback) {
        // The name InTakeFormPresenter calls for saving workers' compensation data.
        enqueueMessage(apiInterface.saveWorkerInformation(params), callback);
    }
}
