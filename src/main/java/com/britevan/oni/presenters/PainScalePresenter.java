/*
 * Saves and loads marked images for a patient through DataManager and reports back to a
 * PainScaleView. Both calls send patient_id and the session user id, and both send failures to
 * onErrorImage.
 */
package com.britevan.oni.presenters;

import com.britevan.oni.Sessions.Session;
import com.britevan.oni.models.MarkedImage;
import com.britevan.oni.retrofit.DataManager;
import com.britevan.oni.retrofit.RetrofitCallback;
import com.britevan.oni.views.PainScaleView;

import java.util.HashMap;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

public class PainScalePresenter {

    private PainScaleView painScaleView;
    public PainScalePresenter(PainScaleView painScaleView) {
        this.painScaleView = painScaleView;
    }

    public void saveMarkedImages(String patientId, MultipartBody.Part[] imageParts) {
        // The ids go as form-data RequestBody parts because the images travel in the same
        // multipart request.
        HashMap<String, RequestBody> params = new HashMap<>();
        params.put("patient_id", RequestBody.create(MultipartBody.FORM, patientId));
        params.put("user_id", RequestBody.create(MultipartBody.FORM, Session.getUserId()));
        DataManager.getDataManager().saveMarkedImages(params, imageParts, new RetrofitCallback<String>() {
            @Override
            public void onSuccess(String response) {
                painScaleView.onSaveImageSuccess(response);
            }

            @Override
            public void onError(String errorMessage) {
                painScaleView.onErrorImage(errorMessage);
            }
        });
    }

    public void fetchMarkedImages(String patientId) {
        // Fetching sends no files, so the same two ids go as a plain string map.
        HashMap<String, String> params = new HashMap<>();
        params.put("patient_id", patientId);
        params.put("user_id", Session.getUserId());
        DataManager.getDataManager().fetchMarkedImages(params, new RetrofitCallback<MarkedImage>() {
            @Override
            public void onSuccess(MarkedImage response) {
                // Only the image list inside the response reaches the view.
                painScaleView.onFetchMarkedImages(response.getImages());
            }

            @Override
            public void onError(String errorMessage) {
                painScaleView.onErrorImage(errorMessage);
            }
        });
    }

}
