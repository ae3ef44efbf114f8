/*
 * Callback contract for the patient intake form screen, covering the form itself, relationships,
 * insurance, medication, problem codes, past-history search and state and city lookups. Each
 * method has an empty default body, so a screen compiles while overriding only the results it
 * shows, and a callback it does not override drops its result without notice. Several callbacks
 * share PatientIntakeResponse as payload, so the method that is called, not the type, tells which
 * lookup finished.
 */
package com.britevan.oni.views;

import com.britevan.oni.models.ICDCode;
import com.britevan.oni.models.IntakeInsurance;
import com.britevan.oni.models.MedicationSigResponse;
import com.britevan.oni.models.Medicine;
import com.britevan.oni.models.PatientIntakeResponse;
import com.britevan.oni.models.SearchOtherPastResponse;

import java.util.ArrayList;

public interface InTakeFormView {
     default void onFetchIntakeForm(PatientIntakeResponse intakeForm){}
     default void onFetchIntakeRelationShipDetails(PatientIntakeResponse intakeForm){}
     default void onFetchIntakeInsuranceForm(IntakeInsurance intakeForm){ }
     default void onMedicationSigResponse(MedicationSigResponse intakeForm){}

     default void onMedicationResultResponse(ArrayList<Medicine> medicineArrayList){}

     default void onCurrentProblemResponse(ArrayList<ICDCode> icdArrayList ){}

     default void onIntakeRelationAndCountry(PatientIntakeResponse response){
    }
     default void onIntakeSearchPastResponse(SearchOtherPastResponse response){

    }
     default void onIntakeStateList(PatientIntakeResponse response){}
     default void onIntakeCityList(PatientIntakeResponse response){}
     default void showError(String errorMessage){
     }
     default void showSuccess(String successMessage ,String type){
      }
}
