/*
 * Holds one vital entry as Gson fills it from JSON, and lets Android pass it between components as
 * a Parcelable. Gson matches most fields by their own names, while the @SerializedName fields take
 * the JSON keys shown beside them. The nested vitals and vitalsResultData lists are filled the
 * same way. writeToParcel and the Parcel constructor form a pair that must write and read every
 * field in the same order. The static CREATOR rebuilds instances from that stream, including the
 * nested list of this same type.
 */
package com.britevan.oni.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class VitalResponse implements Parcelable{
    private String id;
    private String name;
    private int imageResource;
    private String vitalValueColor;
    /**
     * icon_path and color_code keep snake_case names because Gson maps them by field name to JSON
     * keys with the same spelling.
     */
    private String icon_path;
    private String color_code;
    private String unit;

    @SerializedName("vital_head")
    private String vitalHead;

    @SerializedName("convert_unit")
    private String convertUnit;

    private String lowest;
    private String highest;
    /**
     * Filled from the JSON key "Vitals" with its capital V; Gson matches keys case-sensitively, so
     * a lowercase key would leave this null.
     */
    @SerializedName("Vitals")
    private ArrayList<VitalData> vitals;

    public boolean isPlaying() {
        return isPlaying;
    }

    public void setPlaying(boolean playing) {
        isPlaying = playing;
    }

    /**
     * Starts false and, like isRefresh, goes into the parcel as one byte.
     */
    private boolean isPlaying;
    /**
     * Numeric bounds kept next to the string lowest and highest values; they start at 0.0, and
     * nothing in this class derives one pair from the other.
     */
    private double minRange, maxRange;


    public String getVital_pulse_value() {
        return vital_pulse_value;
    }

    public void setVital_pulse_value(String vital_pulse_value) {
        this.vital_pulse_value = vital_pulse_value;
    }

    public String getVital_spo2_value() {
        return vital_spo2_value;
    }

    public void setVital_spo2_value(String vital_spo2_value) {
        this.vital_spo2_value = vital_spo2_value;
    }

    private String vital_pulse_value;
    private String vital_spo2_value;

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public String getReadingTime() {
        return readingTime;
    }

    public void setReadingTime(String readingTime) {
        this.readingTime = readingTime;
    }

    private String readingTime;
    public String getPulseRateValue() {
        return pulseRateValue;
    }

    public void setPulseRateValue(String pulseRateValue) {
        this.pulseRateValue = pulseRateValue;
    }

    private String pulseRateValue;

    private String vital_master_id;
    private String vital_value;
    private String imgFilePath;
    /**
     * Nested entries of this same type under the JSON key vitalsResultData; they are parcelled
     * recursively through VitalResponse.CREATOR, so each child carries its own children.
     */
    @SerializedName("vitalsResultData")
    private ArrayList<VitalResponse> vitalResponseArrayList;

    public String getVital_master_id() {
        return vital_master_id;
    }

    public void setVital_master_id(String vital_master_id) {
        this.vital_master_id = vital_master_id;
    }

    public String getVital_value() {
        return vital_value;
    }

    public void setVital_value(String vital_value) {
        this.vital_value = vital_value;
    }

    public String getImgFilePath() {
        return imgFilePath;
    }

    public void setImgFilePath(String imgFilePath) {
        this.imgFilePath = imgFilePath;
    }

    /**
     * Gson also uses this constructor when filling from JSON; every field stays at its default
     * (null, 0, 0.0 or false) until set.
     */
    public VitalResponse() {

    }

    private boolean isRefresh;

    public boolean isRefresh() {
        return isRefresh;
    }

    public void setRefresh(boolean refresh) {
        isRefresh = refresh;
    }

    public static Creator<VitalResponse> getCREATOR() {
        return CREATOR;
    }

    /**
     * Sets only the eight descriptive fields; the lists stay null, the numbers 0 and the flags
     * false.
     */
    public VitalResponse(String id, String name, String icon_path, String color_code,
                         String vitalHead, String convertUnit, String lowest, String highest){
        this.id = id;
        this.name = name;
        this.icon_path = icon_path;
        this.color_code = color_code;
        this.vitalHead = vitalHead;
        this.convertUnit = convertUnit;
        this.lowest = lowest;
        this.highest = highest;
    }
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getImageResource() {
        return imageResource;
    }

    public void setImageResource(int imageResource) {
        this.imageResource = imageResource;
    }

    public String getVitalValueColor() {
        return vitalValueColor;
    }

    public void setVitalValueColor(String vitalValueColor) {
        this.vitalValueColor = vitalValueColor;
    }

    public String getIcon_path() {
        return icon_path;
    }

    public void setIcon_path(String icon_path) {
        this.icon_path = icon_path;
    }

    public String getColor_code() {
        return color_code;
    }

    public void setColor_code(String color_code) {
        this.color_code = color_code;
    }

    public String getVitalHead() {
        return vitalHead;
    }

    public void setVitalHead(String vitalHead) {
        this.vitalHead = vitalHead;
    }

    public String getConvertUnit() {
        return convertUnit;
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

    public void setConvertUnit(String convertUnit) {
        this.convertUnit = convertUnit;
    }

    /**
     * Never returns null: when the list is missing, it stores a new empty one first, so items
     * added to the returned list stay on this object. After setVitals(null), the next call creates
     * a fresh list again.
     */
    public ArrayList<VitalData> getVitals() {
        if (vitals == null) {
            vitals = new ArrayList<>();
        }
        return vitals;
    }

    public void setVitals(ArrayList<VitalData> vitals) {
        this.vitals = vitals;
    }

    /**
     * Unlike getVitals, this returns null when the JSON had no vitalsResultData key.
     */
    public ArrayList<VitalResponse> getVitalResponseArrayList() {
        return vitalResponseArrayList;
    }

    public void setVitalResponseArrayList(ArrayList<VitalResponse> vitalResponseArrayList) {
        this.vitalResponseArrayList = vitalResponseArrayList;
    }

    public double getMinRange() {
        return minRange;
    }

    public void setMinRange(double minRange) {
        this.minRange = minRange;
    }

    public double getMaxRange() {
        return maxRange;
    }

    public void setMaxRange(double maxRange) {
        this.maxRange = maxRange;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes 24 values in a fixed order that the Parcel constructor reads back one by one. Adding,
     * removing or reordering a field on one side only would shift every later read onto the wrong
     * value.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeString(this.name);
        dest.writeInt(this.imageResource);
        dest.writeString(this.vitalValueColor);
        dest.writeString(this.icon_path);
        dest.writeString(this.color_code);
        dest.writeString(this.vitalHead);
        dest.writeString(this.convertUnit);
        dest.writeString(this.lowest);
        dest.writeString(this.highest);
        dest.writeDouble(this.minRange);
        dest.writeDouble(this.maxRange);
        // Each boolean is written as one byte, 1 for true and 0 for false; on reading, any nonzero
        // byte means true.
        dest.writeByte(this.isRefresh ? (byte) 1 : (byte) 0);
        dest.writeByte(this.isPlaying ? (byte) 1 : (byte) 0);
        dest.writeString(this.imgFilePath);
        dest.writeString(this.vital_master_id);
        dest.writeString(this.vital_value);
        dest.writeString(this.vital_pulse_value);
        dest.writeString(this.vital_spo2_value);
        dest.writeString(this.pulseRateValue);
        dest.writeString(this.readingTime);
        dest.writeString(this.unit);
        // A null list is written as a -1 length marker, and createTypedArrayList turns it back
        // into null rather than an empty list.
        dest.writeTypedList(this.vitals);
        dest.writeTypedList(this.vitalResponseArrayList);
    }

    /**
     * Rebuilds an instance from a Parcel produced by writeToParcel; it is protected, so outside
     * callers go through CREATOR.
     */
    protected VitalResponse(Parcel in) {
        this.id = in.readString();
        this.name = in.readString();
        this.imageResource = in.readInt();
        this.vitalValueColor = in.readString();
        this.icon_path = in.readString();
        this.color_code = in.readString();
        this.vitalHead = in.readString();
        this.convertUnit = in.readString();
        this.lowest = in.readString();
        this.highest = in.readString();
        this.minRange = in.readDouble();
        this.maxRange = in.readDouble();
        this.isRefresh = in.readByte() != 0;
        this.isPlaying = in.readByte() != 0;
        this.imgFilePath = in.readString();
        this.vital_master_id = in.readString();
        this.vital_value = in.readString();
        this.vital_pulse_value = in.readString();
        this.vital_spo2_value = in.readString();
        this.pulseRateValue = in.readString();
        this.readingTime = in.readString();
        this.unit = in.readString();
        this.vitals = in.createTypedArrayList(VitalData.CREATOR);
        // Uses this class's own CREATOR for each child; that field is already set, because static
        // fields are initialised before any instance is read from a Parcel.
        this.vitalResponseArrayList = in.createTypedArrayList(VitalResponse.CREATOR);
    }

    /**
     * Android looks up this public static field by name to recreate instances, and newArray
     * supplies the typed arrays it needs.
     */
    public static final Creator<VitalResponse> CREATOR = new Creator<VitalResponse>() {
        @Override
        public VitalResponse createFromParcel(Parcel source) {
            return new VitalResponse(source);
        }

        @Override
        public VitalResponse[] newArray(int size) {
            return new VitalResponse[size];
        }
    };
}
