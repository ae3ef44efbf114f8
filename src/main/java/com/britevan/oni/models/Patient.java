/*
 * Holds one patient as Gson reads it from a search reply, and can be passed between Android
 * components as a Parcelable. The wrapper and the patients in its list share this type. Besides
 * the server fields, it carries two values the app sets itself, a belt size and a selection flag.
 * Both are parceled with the rest, so they survive being passed to another screen.
 */
package com.britevan.oni.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * One patient; the search reply holds the patients under "patients".
 */
public class Patient implements Parcelable {
    /**
     * Set on the wrapper read from "patients"; each entry is itself a Patient.
     */
    @SerializedName("patients")
    private ArrayList<Patient> patients;
    @SerializedName("id")
    private String id;
    @SerializedName("patient_name")
    private String patientName;
    @SerializedName("first_name")
    private String fName;
    @SerializedName("last_name")
    private String lastName;
    @SerializedName("fin")
    private String fin;
    @SerializedName("mrn")
    private String mrn;
    @SerializedName("gender")
    private String gender;
    @SerializedName("dob")
    private String dob;
    /**
     * Read as a String, so a numeric count arrives as its text; for example, 25 becomes "25".
     */
    @SerializedName("total_count")
    private String totalCount;
    /**
     * Neither this field nor selected below has an annotation, so Gson fills them only from keys
     * named exactly beltSize or selected; otherwise they start null and false and change through
     * their setters.
     */
    private String beltSize;
    private boolean selected;

    public Patient() {
    }

    public ArrayList<Patient> getPatients() {
        return patients;
    }

    /**
     * This getter and those for patientName, fName, fin and mrn return an empty string when their
     * key is missing.
     */
    public String getId() {
        return id == null ? "" : id;
    }

    public String getPatientName() {
        return patientName == null ? "" : patientName;
    }

    public String getfName() {
        return fName == null ? "" : fName;
    }

    /**
     * Unlike the first name, the last name and the getters below it can return null.
     */
    public String getLastName() {
        return lastName;
    }

    public String getFin() {
        return fin == null ? "" : fin;
    }

    public String getMrn() {
        return mrn == null ? "" : mrn;
    }

    public String getGender() {
        return gender;
    }

    public String getDob() {
        return dob;
    }

    public String getTotalCount() {
        return totalCount;
    }

    public String getBeltSize() {
        return beltSize;
    }

    public void setBeltSize(String beltSize) {
        this.beltSize = beltSize;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes the nested list, then the ten strings, then the selection flag as one byte; the
        // Parcel constructor must read them in exactly this order.
        dest.writeTypedList(patients);
        dest.writeString(id);
        dest.writeString(patientName);
        dest.writeString(fName);
        dest.writeString(lastName);
        dest.writeString(fin);
        dest.writeString(mrn);
        dest.writeString(gender);
        dest.writeString(dob);
        dest.writeString(totalCount);
        dest.writeString(beltSize);
        dest.writeByte(selected ? (byte) 1 : (byte) 0);
    }

    protected Patient(Parcel in) {
        // Reads fields in the same order writeToParcel wrote them; any change to one method must
        // be mirrored in the other.
        patients = in.createTypedArrayList(Patient.CREATOR);
        id = in.readString();
        patientName = in.readString();
        fName = in.readString();
        lastName = in.readString();
        fin = in.readString();
        mrn = in.readString();
        gender = in.readString();
        dob = in.readString();
        totalCount = in.readString();
        beltSize = in.readString();
        selected = in.readByte() != 0;
    }

    public static final Creator<Patient> CREATOR = new Creator<Patient>() {
        @Override
        public Patient createFromParcel(Parcel in) {
            return new Patient(in);
        }

        @Override
        public Patient[] newArray(int size) {
            return new Patient[size];
        }
    };
}
