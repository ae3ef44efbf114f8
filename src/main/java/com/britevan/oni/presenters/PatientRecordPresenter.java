/*
 * Fetches a patient's record list and uploads one record file with its form fields, passing
 * results to a PatientRecordsView. An upload builds its multipart text fields in
 * getUploadRecordsParams and a single-slot file array, then calls DataManager.uploadRecords. Both
 * public methods send failures to showErrorMessage.
 */
package com.britevan.oni.presenters;

import com.britevan.oni.models.PatientRecord;
import com.britevan.oni.retrofit.DataManager;
import com.britevan.oni.retrofit.RetrofitCallback;
import com.britevan.oni.utilities.Utils;
import com.britevan.oni.views.PatientRecordsView;

import java.util.HashMap;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

public class PatientRecordPresenter {
    PatientRecordsView patientsView;

    public PatientRecordPresenter(PatientRecordsView patientsView) {
        this.patientsView = patientsView;
    }

    /**
     * The caller supplies the whole query map, and the view gets the list from getRecordArrayList
     * rather than the PatientRecord wrapper.
     */
    public void fetchPatientRecords(HashMap<String, String> hashMap) {
        DataManager.getDataManager().fetchPatientRecords(hashMap, new RetrofitCallback<PatientRecord>() {
            @Override
            public void onSuccess(PatientRecord model) {
                patientsView.onImagefetchsuccess(model.getRecordArrayList());

            }

            @Override
            public void onError(String errorMEssage) {
                patientsView.showErrorMessage(errorMEssage);
            }
        });
    }

    /**
     * The part array always has length one. An empty imagePath leaves that slot null, so no file
     * part is prepared. The type and uploadId are passed on to the field builder unchanged.
     */
    public void uploadRecordDatas(final String patientId, String description, String imagePath, String uploadId, String type) {
        MultipartBody.Part[] uploadImagesParts = new MultipartBody.Part[1];
        if (!imagePath.isEmpty()) {
            uploadImagesParts[0] = Utils.prepareFilePart("file_upload[]", imagePath);
        }

        DataManager.getDataManager().uploadRecords(getUploadRecordsParams(patientId,description,uploadId,type), uploadImagesParts, new RetrofitCallback<String>() {
            @Override
            public void onSuccess(String response) {
                patientsView.onImageUploadSuccess(response);
            }

            @Override
            public void onError(String errorMEssage) {
                patientsView.showErrorMessage(errorMEssage);
            }
        });
    }

    /**
     * Title and upload date are sent blank, and document_type is fixed at 5. upload_id is added
     * only when type is exactly "update"; for any other type the uploadId argument is ignored.
     */
    private static HashMap<String, RequestBody> getUploadRecordsParams(String patientId,String description, String uploadId, String type) {
        HashMap<String, RequestBody> hashMap = new HashMap<>();
        hashMap.put("patient_id", RequestBody.create(MultipartBody.FORM, patientId));
        hashMap.put("title", RequestBody.create(MultipartBody.FORM, ""));
        hashMap.put("description", RequestBody.create(MultipartBody.FORM, description));
        hashMap.put("upload_date", RequestBody.create(MultipartBody.FORM, ""));
        hashMap.put("document_type", RequestBody.create(MultipartBody.FORM,"5"));
        hashMap.put("type", RequestBody.create(MultipartBody.FORM,type));
        if(type.contentEquals("update")) {
            hashMap.put("upload_id", RequestBody.create(MultipartBody.FORM, uploadId));
        }
        return hashMap;
    }
}
