/*
 * Wraps the list of Patient records from a patient-list reply and declares it Parcelable for
 * passing between Android components.
 */
package com.britevan.oni.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class PatientListResponse implements Parcelable {
    /**
     * No SerializedName, so Gson reads the JSON key patient_data, which the accessors expose under
     * the name patients.
     */
    private ArrayList<Patient> patient_data;

    public static final Creator<PatientListResponse> CREATOR = new Creator<PatientListResponse>() {
        @Override
        public PatientListResponse createFromParcel(Parcel in) {
            return new PatientListResponse(in);
        }

        @Override
        public PatientListResponse[] newArray(int size) {
            return new PatientListResponse[size];
        }
    };

    /**
     * Starting with an empty list means getPatients returns non-null when the key is absent.
     */
    public PatientListResponse() {
        patient_data = new ArrayList<>();
    }

    public ArrayList<Patient> getPatients() {
        return patient_data;
    }

    public void setPatients(ArrayList<Patient> patients) {
        this.patient_data = patients;
    }

    public PatientListResponse(Parcel in) {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {

    }
}
