/*
 * Vitals callbacks for related, master and BMI vital lists and for upload results. Every method
 * has an empty default, and there are two separate error callbacks, onVitalsError and
 * showVitalErrorMessage.
 */
package com.britevan.oni.views;

import com.britevan.oni.models.BMIResponse;
import com.britevan.oni.models.VitalResponse;
import com.britevan.oni.models.VitalType;

import java.util.ArrayList;

public interface VitalsView {

    default void onVitalsError(String errorMesage){

    }
   default void onfetchRelatedVitals(ArrayList<VitalType> vitalTypeArrayList, int typeID){
    }
   default void onfetchMasterVitals(ArrayList<VitalResponse> vitalList){
    }
   default void showVitalErrorMessage(String errorMesage){
    }
   default void onFetchVitalForBMI(ArrayList<BMIResponse> vitalList){
       }
   default void onVitalUploadSuccess(String successMessage, boolean isSaveAndContinue){
      }

}
