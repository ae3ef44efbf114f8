/*
 * Results of fetching and uploading record images; every method is abstract and must be
 * implemented.
 */
package com.britevan.oni.views;

import com.britevan.oni.models.PatientRecord;

import java.util.ArrayList;

public interface PatientRecordsView {

    void onImagefetchsuccess(ArrayList<PatientRecord> recordList);
    void onImageUploadSuccess(String success);
    void showErrorMessage(String errorMesage);
}
