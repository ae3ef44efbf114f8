/*
 * Runs the intake form calls through DataManager and sends each result to one InTakeFormView.
 * Fetches of form fields (relationships, race, compensation) share one success path,
 * onFetchIntakeForm. Saves and the delete share another, showSuccess, which also receives the
 * action name. The two problem lookups both feed onCurrentProblemResponse. Every failure, network
 * or server, reaches showError with the text DataManager supplies.
 */
package com.britevan.oni.presenters;

import com.britevan.oni.models.ICDCode;
import com.britevan.oni.models.PatientIntakeResponse;
import com.britevan.oni.retrofit.DataManager;
import com.britevan.oni.retrofit.RetrofitCallback;
import com.britevan.oni.views.InTakeFormView;

import java.util.HashMap;

/**
 * The intake calls: family history, race, workers' compensation and the current problems. Saves
 * report showSuccess with action "save", the problem delete with "delete"; every error goes to
 * showError.
 */
public class InTakeFormPresenter {

    /**
     * The view receives every callback, so it must stay able to handle replies until they arrive.
     */
    private InTakeFormView inTakeFormView;

    public InTakeFormPresenter(InTakeFormView inTakeFormView) {
        this.inTakeFormView = inTakeFormView;
    }

    public void fetchProblem(HashMap<String, String> hashMap) {
        DataManager.getDataManager().fetchProblem(hashMap, new RetrofitCallback<ICDCode>() {
            @Override
            public void onSuccess(ICDCode response) {
                // Unwraps the ICDCode wrapper and passes only its code list to the view.
                inTakeFormView.onCurrentProblemResponse(response.getIcdCodeList());
            }

            @Override
            public void onError(String errorMessage) {
                inTakeFormView.showError(errorMessage);
            }
        });
    }

    public void searchCurrentProblem(HashMap<String, String> hashMap) {
        DataManager.getDataManager().searchCurrentProblem(hashMap, new RetrofitCallback<PatientIntakeResponse>() {
            @Override
            public void onSuccess(PatientIntakeResponse response) {
                // Feeds the same view method as fetchProblem, so search results and fetched
                // problems fill the same list.
                inTakeFormView.onCurrentProblemResponse(response.getCurrentProblemSearchList());
            }

            @Override
            public void onError(String errorMessage) {
                inTakeFormView.showError(errorMessage);
            }
        });
    }

    public void saveProblem(HashMap<String, String> hashMap) {
        // The view receives the server's message together with "save", which tells it apart from a
        // delete.
        DataManager.getDataManager().saveProblem(hashMap, messageCallback("save"));
    }

    public void deleteProblem(HashMap<String, String> hashMap) {
        DataManager.getDataManager().deleteProblem(hashMap, messageCallback("delete"));
    }

    public void getPatientRelationship(HashMap<String, String> hashMap) {
        // The relationship list uses formCallback, so the view handles it through the same
        // onFetchIntakeForm path as the race and compensation fields.
        DataManager.getDataManager().getPatientRelationship(hashMap, formCallback());
    }

    public void getRelationshipDetails(HashMap<String, String> hashMap) {
        DataManager.getDataManager().getRelationshipDetails(hashMap, new RetrofitCallback<PatientIntakeResponse>() {
            @Override
            public void onSuccess(PatientIntakeResponse response) {
                // Details of one relationship go to their own view method, unlike the form fetches
                // above.
                inTakeFormView.onFetchIntakeRelationShipDetails(response);
            }

            @Override
            public void onError(String errorMessage) {
                inTakeFormView.showError(errorMessage);
            }
        });
    }

    public void saveRelationshipDetails(HashMap<String, String> hashMap) {
        DataManager.getDataManager().saveRelationshipDetails(hashMap, messageCallback("save"));
    }

    public void fetchRaceFields(HashMap<String, String> hashMap) {
        DataManager.getDataManager().fetchRaceFields(hashMap, formCallback());
    }

    public void savePatientRaceInformation(HashMap<String, String> hashMap) {
        DataManager.getDataManager().savePatientRaceInformation(hashMap, messageCallback("save"));
    }

    public void fetchCompensationFields(HashMap<String, String> hashMap) {
        DataManager.getDataManager().fetchCompensationFields(hashMap, formCallback());
    }

    public void saveWorkerCompensationInformation(HashMap<String, String> hashMap) {
        // Calls DataManager.saveWorkerInformation; the presenter and DataManager names differ.
        DataManager.getDataManager().saveWorkerInformation(hashMap, messageCallback("save"));
    }

    /**
     * Each call builds a new callback, so parallel requests do not share state.
     */
    private RetrofitCallback<PatientIntakeResponse> formCallback() {
        return new RetrofitCallback<PatientIntakeResponse>() {
            @Override
            public void onSuccess(PatientIntakeResponse response) {
                inTakeFormView.onFetchIntakeForm(response);
            }

            @Override
            public void onError(String errorMessage) {
                inTakeFormView.showError(errorMessage);
            }
        };
    }

    /**
     * The action string is captured by the callback and returned unchanged with the message, so
     * the view can tell which request finished.
     */
    private RetrofitCallback<String> messageCallback(final String action) {
        return new RetrofitCallback<String>() {
            @Override
            public void onSuccess(String message) {
                inTakeFormView.showSuccess(message, action);
            }

            @Override
            public void onError(String errorMessage) {
                inTakeFormView.showError(errorMessage);
            }
        };
    }
}
