/*
 * Holds one recorded vital value with who added or edited it and when, parsed by Gson and passed
 * between Android components as a Parcelable. writeToParcel and the Parcel constructor handle the
 * same nine string fields in the same order, which follows the declaration order.
 */
package com.britevan.oni.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class VitalData implements Parcelable {
    /**
     * Fields without SerializedName, such as vital_id, vitalName, vitalUnit and color_code, are
     * read from JSON keys spelled exactly like the field names.
     */
    private String vital_id;
    private String vitalName;
    @SerializedName("vital_value")
    private String vitalValue;
    /**
     * Field names differ from keys here: time holds updated_at and updatedBy holds edited_by, so
     * the getter names do not match the JSON.
     */
    @SerializedName("updated_at")
    private String time;
    @SerializedName("added_by")
    private String addedBy;
    @SerializedName("edited_by")
    private String updatedBy;
    /**
     * A string, not a boolean; its content is passed through unchanged.
     */
    @SerializedName("patient_added")
    private String patientAdded;
    private String vitalUnit;
    private String color_code;

    public static final Creator<VitalData> CREATOR = new Creator<VitalData>() {
        @Override
        public VitalData createFromParcel(Parcel in) {
            return new VitalData(in);
        }

        @Override
        public VitalData[] newArray(int size) {
            return new VitalData[size];
        }
    };

    public String getColor_code() {
        return color_code;
    }

    public void setColor_code(String color_code) {
        this.color_code = color_code;
    }

    public String getVital_id() {
        return vital_id;
    }

    public void setVital_id(String vital_id) {
        this.vital_id = vital_id;
    }

    public String getAddedBy() {
        return addedBy;
    }

    public void setAddedBy(String addedBy) {
        this.addedBy = addedBy;
    }

    public String getVitalName() {
        return vitalName;
    }

    public void setVitalName(String vitalName) {
        this.vitalName = vitalName;
    }

    public String getVitalValue() {
        return vitalValue;
    }

    public void setVitalValue(String vitalValue) {
        this.vitalValue = vitalValue;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getVitalUnit() {
        return vitalUnit;
    }

    public void setVitalUnit(String vitalUnit) {
        this.vitalUnit = vitalUnit;
    }

    public String getUpdatedBy() {
        return updatedBy;
    }

    public void setUpdatedBy(String updatedBy) {
        this.updatedBy = updatedBy;
    }

    public String getPatientAdded() {
        return patientAdded;
    }

    public void setPatientAdded(String patientAdded) {
        this.patientAdded = patientAdded;
    }

    /**
     * Gson can use this no-arg constructor; every field then starts null until its key is read.
     */
    public VitalData() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(vital_id);
        dest.writeString(vitalName);
        dest.writeString(vitalValue);
        dest.writeString(time);
        dest.writeString(addedBy);
        dest.writeString(updatedBy);
        dest.writeString(patientAdded);
        dest.writeString(vitalUnit);
        dest.writeString(color_code);
    }

    /**
     * Reads the nine strings in exactly the order writeToParcel writes them; adding a field means
     * adding it at the same position on both sides.
     */
    protected VitalData(Parcel in) {
        vital_id = in.readString();
        vitalName = in.readString();
        vitalValue = in.readString();
        time = in.readString();
        addedBy = in.readString();
        updatedBy = in.readString();
        patientAdded = in.readString();
        vitalUnit = in.readString();
        color_code = in.readString();
    }
}
