/*
 * Holds one day's intake progress for a patient as parsed by Gson, and can nest itself: today
 * carries a single PatientHistory and history a list of them, so a response and its entries share
 * one type. It moves between Android components as a Parcelable, with writeToParcel and the Parcel
 * constructor walking the same six fields in the same order, recursing into today and into each
 * history entry.
 */
package com.britevan.oni.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class PatientHistory implements Parcelable {
    @SerializedName("today")
    private PatientHistory today;
    /**
     * Has no SerializedName, so Gson reads it from the JSON key spelled exactly history, the field
     * name.
     */
    private ArrayList<PatientHistory> history;
    @SerializedName("date")
    private String date;
    @SerializedName("intake_percentage_completed")
    private String intakePerc;
    @SerializedName("number_of_images")
    private String uploadedImageCount;
    /**
     * Kept as a string, not a boolean; the "false" default survives when Gson builds the object
     * through the no-arg constructor and the key is absent.
     */
    @SerializedName("vital_recorded")
    private String isVitalRecorded="false";

    public static final Creator<PatientHistory> CREATOR = new Creator<PatientHistory>() {
        @Override
        public PatientHistory createFromParcel(Parcel in) {
            return new PatientHistory(in);
        }

        @Override
        public PatientHistory[] newArray(int size) {
            return new PatientHistory[size];
        }
    };

    public PatientHistory() {
    }

    /**
     * Reads must mirror writeToParcel field for field; changing the order on one side only shifts
     * every later value into the wrong field.
     */
    protected PatientHistory(Parcel in) {
        today = in.readParcelable(PatientHistory.class.getClassLoader());
        history = in.createTypedArrayList(CREATOR);
        date = in.readString();
        intakePerc = in.readString();
        uploadedImageCount = in.readString();
        isVitalRecorded = in.readString();
    }

    public PatientHistory getToday() {
        return today;
    }

    public void setToday(PatientHistory today) {
        this.today = today;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getIntakePerc() {
        return intakePerc;
    }

    public void setIntakePerc(String intakePerc) {
        this.intakePerc = intakePerc;
    }

    public String getUploadedImageCount() {
        return uploadedImageCount;
    }

    public void setUploadedImageCount(String uploadedImageCount) {
        this.uploadedImageCount = uploadedImageCount;
    }

    public String getIsVitalRecorded() {
        return isVitalRecorded;
    }

    public void setIsVitalRecorded(String isVitalRecorded) {
        this.isVitalRecorded = isVitalRecorded;
    }

    public ArrayList<PatientHistory> getHistory() {
        return history;
    }

    public void setHistory(ArrayList<PatientHistory> history) {
        this.history = history;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(today, flags);
        dest.writeTypedList(history);
        dest.writeString(date);
        dest.writeString(intakePerc);
        dest.writeString(uploadedImageCount);
        dest.writeString(isVitalRecorded);
    }
}
