/*
 * Patient-related results: search, vital and record uploads, ECG listing, registration, booking
 * and location updates. Every success callback defaults to doing nothing, so a screen overrides
 * only those for operations it starts.
 */
package com.britevan.oni.views;

import com.britevan.oni.models.Appointment;
import com.britevan.oni.models.FormModel;
import com.britevan.oni.models.Patient;
import com.britevan.oni.models.RegisterPatient;

import java.util.ArrayList;

public interface PatientsView {

     default void  onPatientSearchSuccess(ArrayList<Patient> patientArrayList){}
     default void  onVitalUploadSuccess(String successMessage, boolean isSaveAndContinue){}
     default void  onFetchEcgList(String successMessage){}
     default void  onFetchEcgError(String errorMessage){}
     default void onUploadRecordSuccess(String message){}
     default  void onRegisterSuccess(RegisterPatient registerPatient){}
     default   void onRegisterFormSuccess(Appointment appointment){}
     default  void onFetchPatientRegForm(ArrayList<FormModel> formModel){}
     default void onCreateBookingSuccess(Appointment appointment ){}
     default void onPatientLocationUpdate(String message){}
    /**
     * The only abstract method here, so every implementer has to provide error handling; ECG
     * listing errors also have their own defaulted onFetchEcgError.
     */
    void showErrorMessage(String errorMesage);
}
