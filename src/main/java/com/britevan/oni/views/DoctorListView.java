/*
 * Receives the results of doctor and coordinator list loading. Every method has an empty default,
 * so an implementer overrides only the list, assessment-finished or error callbacks it uses.
 */
package com.britevan.oni.views;

import com.britevan.oni.models.Coordinator;
import com.britevan.oni.models.Doctor;

import java.util.ArrayList;

public interface DoctorListView {

     default void onSuccess(ArrayList<Doctor> doctorArrayList, boolean isFetchMoreApi){}
     default void onSuccessFetchCoordinator(ArrayList<Coordinator> coordinatorList, boolean isFetchMoreApi){}
     default void onfinishedAssesment(){}
     default void  onError(String message){}

}
