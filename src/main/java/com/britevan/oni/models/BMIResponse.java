/*
 * Holds a vital heading, its unit types and a nested list of further BMIResponse entries parsed
 * from the vital_head, vital_units and patient_vitals keys, and moves the whole tree through a
 * Parcel.
 */
package com.britevan.oni.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class BMIResponse implements Parcelable {

    @SerializedName("vital_head")
    private String vitalHead;
    @SerializedName("vital_units")
    private ArrayList<VitalType> vitalTypes;
    @SerializedName("patient_vitals")
    private ArrayList<BMIResponse> bmiResponses;

    public String getVitalHead() {
        return vitalHead;
    }

    public void setVitalHead(String vitalHead) {
        this.vitalHead = vitalHead;
    }

    public ArrayList<VitalType> getVitalTypes() {
        return vitalTypes;
    }

    public void setVitalTypes(ArrayList<VitalType> vitalTypes) {
        this.vitalTypes = vitalTypes;
    }

    public ArrayList<BMIResponse> getBmiResponses() {
        return bmiResponses;
    }

    public void setBmiResponses(ArrayList<BMIResponse> bmiResponses) {
        this.bmiResponses = bmiResponses;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.vitalHead);
        dest.writeTypedList(this.vitalTypes);
        // writeList stores each entry with its class so readList can rebuild it; nested entries go
        // through this same method.
        dest.writeList(this.bmiResponses);
    }

    protected BMIResponse(Parcel in) {
        this.vitalHead = in.readString();
        this.vitalTypes = in.createTypedArrayList(VitalType.CREATOR);
        // The list is created before readList fills it, so after unparcelling this field is never
        // null.
        this.bmiResponses = new ArrayList<BMIResponse>();
        in.readList(this.bmiResponses, BMIResponse.class.getClassLoader());
    }

    public static final Creator<BMIResponse> CREATOR = new Creator<BMIResponse>() {
        @Override
        public BMIResponse createFromParcel(Parcel source) {
            return new BMIResponse(source);
        }

        @Override
        public BMIResponse[] newArray(int size) {
            return new BMIResponse[size];
        }
    };
}
