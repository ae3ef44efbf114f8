/*
 * Carries one doctor call request as Gson reads it: the doctor's id and name and the patient's id
 * and name. Each comes from the JSON key in its annotation and stays null when that key is
 * missing; nothing sets the fields after parsing.
 */
package com.britevan.oni.models;

import com.google.gson.annotations.SerializedName;

/**
 * A pending request to call a doctor about a patient.
 */
public class DoctorCall {
    @SerializedName("doctor_id")
    private String doctorId;
    @SerializedName("doctor_name")
    private String doctorName;
    @SerializedName("patient_id")
    private String patientId;
    @SerializedName("patient_name")
    private String patientName;

    public String getDoctorId() {
        return doctorId;
    }

    public String getDoctorName() {
        return doctorName;
    }

    public String getPatientId() {
        return patientId;
    }

    public String getPatientName() {
        return patientName;
    }
}
