/*
 * Holds one doctor as Gson reads it from the server, each field taken from the JSON key in its
 * annotation and left null when that key is missing. The same class serves as both the reply
 * wrapper and each entry of the wrapper's list.
 */
package com.britevan.oni.models;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * One doctor; the reply object holds the doctors under "doctors". toString gives the name.
 */
public class Doctor {
    /**
     * Filled on the wrapper object read from the reply, whose entries are themselves Doctor
     * objects; the getter returns the list as held, or null when the key is absent.
     */
    @SerializedName("doctors")
    private ArrayList<Doctor> doctorArrayList;
    @SerializedName("doctor_id")
    private String doctorId;
    @SerializedName("doctor_user_id")
    private String doctorUserId;
    @SerializedName("name")
    private String name;
    @SerializedName("speciality")
    private String speciality;
    @SerializedName("hospital")
    private String hospital;
    @SerializedName("city")
    private String city;
    @SerializedName("attending_technician")
    private String attendingTechnician;
    @SerializedName("busy")
    private String busy;
    @SerializedName("profile_img")
    private String profileImg;

    public ArrayList<Doctor> getDoctorArrayList() {
        return doctorArrayList;
    }

    public String getDoctorId() {
        return doctorId;
    }

    public String getDoctorUserId() {
        return doctorUserId;
    }

    public String getName() {
        return name;
    }

    public String getSpeciality() {
        return speciality;
    }

    public String getHospital() {
        return hospital;
    }

    public String getCity() {
        return city;
    }

    public String getAttendingTechnician() {
        return attendingTechnician;
    }

    /**
     * A missing busy key reads as an empty string, so callers can compare the value without a null
     * check.
     */
    public String getBusy() {
        return busy == null ? "" : busy;
    }

    public String getProfileImg() {
        return profileImg;
    }

    @Override
    public String toString() {
        // Falls back to an empty string, so a list that displays entries through toString shows a
        // blank instead of the text null.
        return name == null ? "" : name;
    }
}
