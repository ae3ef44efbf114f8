/*
 * Holds one appointment or, in a list reply, the nested appointments, since one class is used for
 * both. Gson fills it by the annotated keys, and the Parcelable part lets it travel in an intent,
 * as ManualRegistrationActivity does. Every field is written to the Parcel and read back in the
 * same order.
 */
package com.britevan.oni.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * One follow-up appointment; the list reply holds the appointments under "appointments".
 */
public class Appointment implements Parcelable {
    /**
     * Only filled in a list reply; it holds nested appointments of this same type.
     */
    @SerializedName("appointments")
    private ArrayList<Appointment> appointments;
    @SerializedName("patient_id")
    private String patientId;
    /**
     * No annotation, so Gson reads the key with this exact name, as for patient_card_no.
     */
    private String allocation_id;
    @SerializedName("patient_name")
    private String patientName;
    private String patient_card_no;
    @SerializedName("followupdates")
    private String followupdates;
    @SerializedName("uid")
    private String uid;
    @SerializedName("address")
    private String address;
    @SerializedName("sex")
    private String sex;
    @SerializedName("dob")
    private String dob;

    /**
     * Empty constructor for Gson and for code that fills the fields through setters.
     */
    public Appointment() {
    }

    public ArrayList<Appointment> getAppointments() {
        return appointments;
    }

    public String getPatientId() {
        return patientId;
    }

    public String getAllocation_id() {
        return allocation_id;
    }

    public String getPatientName() {
        return patientName;
    }

    public void setPatientName(String patientName) {
        this.patientName = patientName;
    }

    public String getPatient_card_no() {
        return patient_card_no;
    }

    public String getFollowupdates() {
        return followupdates;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getSex() {
        return sex;
    }

    public void setSex(String sex) {
        this.sex = sex;
    }

    public String getDob() {
        return dob;
    }

    public void setDob(String dob) {
        this.dob = dob;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The list goes first; a null list is written as a marker that createTypedArrayList turns
        // back into null.
        dest.writeTypedList(appointments);
        dest.writeString(patientId);
        dest.writeString(allocation_id);
        dest.writeString(patientName);
        dest.writeString(patient_card_no);
        dest.writeString(followupdates);
        dest.writeString(uid);
        dest.writeString(address);
        dest.writeString(sex);
        dest.writeString(dob);
    }

    /**
     * Reads the ten values in the same order writeToParcel wrote them; any change to one must be
     * made to the other.
     */
    protected Appointment(Parcel in) {
        appointments = in.createTypedArrayList(Appointment.CREATOR);
        patientId = in.readString();
        allocation_id = in.readString();
        patientName = in.readString();
        patient_card_no = in.readString();
        followupdates = in.readString();
        uid = in.readString();
        address = in.readString();
        sex = in.readString();
        dob = in.readString();
    }

    /**
     * Used by Parcel to rebuild appointments, both at top level and for the nested list.
     */
    public static final Creator<Appointment> CREATOR = new Creator<Appointment>() {
        @Override
        public Appointment createFromParcel(Parcel in) {
            return new Appointment(in);
        }

        @Override
        public Appointment[] newArray(int size) {
            return new Appointment[size];
        }
    };
}
