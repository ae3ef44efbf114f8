package com.britevan.oni.models;

import com.google.gson.annotations.SerializedName;

/**
 * Reply of patient registration: the patient id and whether the patient was already registered.
 */
public class RegisterPatient {
    @SerializedName("already_registered")
    private String alreadyRegistered;
    @SerializedName("patient_id")
    private String patientId;

    public String getAlreadyRegistered() {
        return alreadyRegistered == null ? "" : alreadyRegistered;
    }

    public String getPatientId() {
        return patientId;
    }
}
