/*
 * Patient history callbacks, all abstract, so an implementer must handle fetch, save-message,
 * food-info and error results.
 */
package com.britevan.oni.views;

import com.britevan.oni.models.FoodMoreInfo;
import com.britevan.oni.models.PatientHistory;

public interface PatientHistoryView {

    void onFetchSuccess(PatientHistory patientHistory);
    void onSuccess(String message, boolean isFromFetchData);
    void onFetchInfoSuccess(FoodMoreInfo foodMoreInfo);
    void onError(String message);
}
