/*
 * Describes one vital type as Gson maps it from JSON keys such as name, unit and icon_path, and
 * also keeps one lazily created shared instance in a static field. The no-argument constructor is
 * private, so other code obtains objects only through getInstance, Gson deserialisation or the
 * Parcel CREATOR. writeToParcel and the Parcel constructor must keep the same field order. The
 * nested vitalTypes list is rebuilt through the same CREATOR.
 */
package com.britevan.oni.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class VitalType implements Parcelable {
    /**
     * Shared instance returned by getInstance. setVitalType replaces it, and setting it to null
     * makes the next getInstance call build a new empty one.
     */
    private static VitalType vitalType;

    /**
     * Filled from the JSON object under latest_vital rather than from a key matching the field
     * name.
     */
    @SerializedName("latest_vital")
    private VitalData vital;

    private String id;
    @SerializedName("name")
    private String vitalTypeName;
    @SerializedName("unit")
    private String vitalUnit;
    @SerializedName("icon_path")
    private String imagePath;
    @SerializedName("color_code")
    private String colorCode;
    @SerializedName("vital_head")
    private String vitalHead;
    @SerializedName("defaultvalue")
    private String defaultValue;
    private String lowest;
    private String highest;
    @SerializedName("convert_unit")
    private String convertUnit;
    @SerializedName("drop_down_status")
    private String dropdownStatus;
    /**
     * Package-private list of nested entries of this same type, read from the doctor_schedules key
     * and parcelled recursively through CREATOR.
     */
    @SerializedName("doctor_schedules")
    ArrayList<VitalType>  vitalTypes;

    /**
     * Private, so other code cannot call new here; Gson can still use this constructor through
     * reflection.
     */
    private VitalType() {
    }

    public static VitalType getVitalType() {
        return vitalType;
    }

    public static void setVitalType(VitalType vitalType) {
        VitalType.vitalType = vitalType;
    }

    public VitalData getVital() {
        return vital;
    }

    public void setVital(VitalData vital) {
        this.vital = vital;
    }

    public static Creator<VitalType> getCREATOR() {
        return CREATOR;
    }

    /**
     * Creates the shared instance on the first call and returns that same object on every later
     * call, until setVitalType replaces it.
     */
    public static VitalType getInstance() {
        if (vitalType == null) {
            vitalType = new VitalType();
        }
        return vitalType;
    }
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getVitalTypeName() {
        return vitalTypeName;
    }

    public void setVitalTypeName(String vitalTypeName) {
        this.vitalTypeName = vitalTypeName;
    }

    public String getVitalUnit() {
        return vitalUnit;
    }

    public void setVitalUnit(String vitalUnit) {
        this.vitalUnit = vitalUnit;
    }

    public String getImagePath() {
        return imagePath;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public String getColorCode() {
        return colorCode;
    }

    public void setColorCode(String colorCode) {
        this.colorCode = colorCode;
    }

    public String getVitalHead() {
        return vitalHead;
    }

    public void setVitalHead(String vitalHead) {
        this.vitalHead = vitalHead;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public String getConvertUnit() {
        return convertUnit;
    }

    public void setConvertUnit(String convertUnit) {
        this.convertUnit = convertUnit;
    }

    public String getDropdownStatus() {
        return dropdownStatus;
    }

    public void setDropdownStatus(String dropdownStatus) {
        this.dropdownStatus = dropdownStatus;
    }

    public String getLowest() {
        return lowest;
    }

    public void setLowest(String lowest) {
        this.lowest = lowest;
    }

    public String getHighest() {
        return highest;
    }

    public void setHighest(String highest) {
        this.highest = highest;
    }

    public ArrayList<VitalType> getVitalTypes() {
        return vitalTypes;
    }

    public void setVitalTypes(ArrayList<VitalType> vitalTypes) {
        this.vitalTypes = vitalTypes;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes eleven strings and then the nested list. The Parcel constructor must read them in
     * exactly this order, because a Parcel stores values by position, not by name.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeString(this.vitalTypeName);
        dest.writeString(this.vitalUnit);
        dest.writeString(this.imagePath);
        dest.writeString(this.colorCode);
        dest.writeString(this.vitalHead);
        dest.writeString(this.defaultValue);
        dest.writeString(this.convertUnit);
        dest.writeString(this.dropdownStatus);
        dest.writeString(this.lowest);
        dest.writeString(this.highest);
        // A null list is written as a -1 length and read back as null.
        dest.writeTypedList(this.vitalTypes);
    }

    /**
     * Mirror of writeToParcel: each read takes the next value in the stream, so the order here and
     * there must stay identical.
     */
    protected VitalType(Parcel in) {
        this.id = in.readString();
        this.vitalTypeName = in.readString();
        this.vitalUnit = in.readString();
        this.imagePath = in.readString();
        this.colorCode = in.readString();
        this.vitalHead = in.readString();
        this.defaultValue = in.readString();
        this.convertUnit = in.readString();
        this.dropdownStatus = in.readString();
        this.lowest = in.readString();
        this.highest = in.readString();
        this.vitalTypes = in.createTypedArrayList(VitalType.CREATOR);
    }

    /**
     * Android finds this static field by name when it needs to recreate a VitalType from a Parcel
     * or to build a typed array.
     */
    public static final Parcelable.Creator<VitalType> CREATOR = new Parcelable.Creator<VitalType>() {
        @Override
        public VitalType createFromParcel(Parcel source) {
            return new VitalType(source);
        }

        @Override
        public VitalType[] newArray(int size) {
            return new VitalType[size];
        }
    };
}
