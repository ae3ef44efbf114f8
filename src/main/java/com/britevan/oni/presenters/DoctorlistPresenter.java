/*
 * Runs three requests through DataManager for a DoctorListView: the doctor list, the coordinator
 * list and finishing an assessment. Each one passes the caller's params map through unchanged and
 * sends the unwrapped list, or a completion signal, to the matching view callback. Every failure
 * goes to the same onError.
 */
package com.britevan.oni.presenters;

import com.britevan.oni.models.Coordinator;
import com.britevan.oni.models.Doctor;
import com.britevan.oni.retrofit.DataManager;
import com.britevan.oni.retrofit.RetrofitCallback;
import com.britevan.oni.views.DoctorListView;

import java.util.HashMap;

public class DoctorlistPresenter {
    private DoctorListView doctorListView;

    public DoctorlistPresenter (DoctorListView doctorListView){
        this.doctorListView = doctorListView;
    }

    /**
     * The flag is not read here; the callback captures it and hands it back to the view unchanged
     * with the doctor list. fetchCoordinatorList does the same.
     */
    public void fetchDoctorList(HashMap<String,String> params,boolean flag){
        DataManager.getDataManager().fetchDoctorList(params, new RetrofitCallback<Doctor>() {
            @Override
            public void onSuccess(Doctor response) {
                doctorListView.onSuccess(response.getDoctorArrayList(),flag);
            }

            @Override
            public void onError(String errorMessage) {
                doctorListView.onError(errorMessage);
            }
        });
    }
    public void fetchCoordinatorList(HashMap<String,String> params,boolean flag){
        DataManager.getDataManager().fetchCoordinatorList(params, new RetrofitCallback<Coordinator>() {
            @Override
            public void onSuccess(Coordinator response) {
                doctorListView.onSuccessFetchCoordinator(response.getCoordinators(),flag);
            }

            @Override
            public void onError(String errorMessage) {
                doctorListView.onError(errorMessage);
            }
        });
    }

    public void finishPatientAssesment(HashMap<String,String> params){
        DataManager.getDataManager().finishPatientAssesment(params, new RetrofitCallback<String>() {
            @Override
            public void onSuccess(String response) {
                // The response string is discarded; success only tells the view that the
                // assessment finished.
                doctorListView.onfinishedAssesment();
            }

            @Override
            public void onError(String errorMessage) {
                doctorListView.onError(errorMessage);
            }
        });
    }
}
