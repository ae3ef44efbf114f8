package com.britevan.oni.models;

/**
 * The "patient_details" object of PatientIntakeResponse. No caller reads any of its members yet,
 * so Gson fills nothing here and the object only marks that the key was present.
 */
public class IntakePatientInformation {
}
