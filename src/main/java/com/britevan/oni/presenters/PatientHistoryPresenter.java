/*
 * Loads a patient's history and intake information and saves food and disease details, each
 * through a DataManager call whose callback reports to the PatientHistoryView. Only the history
 * fetch builds its own parameters, from the user and patient ids held in Session. The other two
 * methods send the caller's map unchanged. All three report failure through the view's single
 * onError.
 */
package com.britevan.oni.presenters;

import com.britevan.oni.Sessions.Session;
import com.britevan.oni.models.FoodMoreInfo;
import com.britevan.oni.models.PatientHistory;
import com.britevan.oni.retrofit.DataManager;
import com.britevan.oni.retrofit.RetrofitCallback;
import com.britevan.oni.views.PatientHistoryView;

import java.util.HashMap;

public class PatientHistoryPresenter {

    private PatientHistoryView patientHistoryView;

    public PatientHistoryPresenter(PatientHistoryView patientHistoryView){
        this.patientHistoryView=patientHistoryView;
    }

    /**
     * Both ids are read from Session when the method runs, so the request targets whichever
     * patient id Session holds at that moment.
     */
    public void fetchPatientHistory()
    {
        HashMap<String,String> hashMap=new HashMap<>();
        hashMap.put("user_id", Session.getUserId());
        hashMap.put("patient_id",Session.getPatientId());
               DataManager.getDataManager().fetchPatientHistory(hashMap, new RetrofitCallback<PatientHistory>() {
                   @Override
                   public void onSuccess(PatientHistory model) {
                       patientHistoryView.onFetchSuccess(model);
                   }

                   @Override
                   public void onError(String errorMEssage) {
                       patientHistoryView.onError(errorMEssage);
                   }
               });

    }
    /**
     * isFromFetchData plays no part in the request. It is final so the anonymous callback can
     * capture it and hand it back unchanged with the success string.
     */
    public void saveFoodandDiseasesmMoreinfo(HashMap<String, String> hashMap, final boolean isFromFetchData)
    {
        DataManager.getDataManager().saveFoodandDiseasesmMoreinfo(hashMap, new RetrofitCallback<String>() {
            @Override
            public void onSuccess(String model) {
                            patientHistoryView.onSuccess(model,isFromFetchData);
            }

            @Override
            public void onError(String errorMEssage) {
                        patientHistoryView.onError(errorMEssage);
            }
        });
    }
    /**
     * The caller's map is sent as is, and the parsed FoodMoreInfo goes to onFetchInfoSuccess.
     */
    public void fetchPatientInatkeinfo(HashMap<String, String> hashMap)
    {
        DataManager.getDataManager().fetchPatientInatkeinfo(hashMap, new RetrofitCallback<FoodMoreInfo>() {
            @Override
            public void onSuccess(FoodMoreInfo model) {
                patientHistoryView.onFetchInfoSuccess(model);
            }

            @Override
            public void onError(String errorMEssage) {
                patientHistoryView.onError(errorMEssage);
            }
        });
    }
}
