/*
 * Holds one vital reading: title, value and unit, separate SPO2, systolic, diastolic and pulse
 * strings, an image source int or file path, a reading time and three boolean flags. It has no
 * Gson annotations and moves between Android components as a Parcelable, with writeToParcel and
 * the Parcel constructor walking the same thirteen fields in the same order.
 */
package com.britevan.oni.models;

import android.os.Parcel;
import android.os.Parcelable;

public class Vital implements Parcelable {
    /**
     * The split values sit beside value and are not derived from it; each is set and read on its
     * own.
     */
    private String title, value, unit, SPO2Value, systolicValue, diastolicValue, pulseRateValue;
    private String imgFilePath;
    private String readingTime;
    /**
     * An int, so it is 0 until set, and it travels in the parcel as an int between unit and
     * SPO2Value.
     */
    private int imgSrc;
    private boolean isSelected, isPlaying, isRefresh;

    public static final Creator<Vital> CREATOR = new Creator<Vital>() {
        @Override
        public Vital createFromParcel(Parcel in) {
            return new Vital(in);
        }

        @Override
        public Vital[] newArray(int size) {
            return new Vital[size];
        }
    };

    /**
     * Kept as an unparsed string; no time format is checked here.
     */
    public String getReadingTime() {
        return readingTime;
    }

    public void setReadingTime(String readingTime) {
        this.readingTime = readingTime;
    }


    /**
     * Returns the same static CREATOR instance every time.
     */
    public static Creator<Vital> getCREATOR() {
        return CREATOR;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public int getImgSrc() {
        return imgSrc;
    }

    public void setImgSrc(int imgSrc) {
        this.imgSrc = imgSrc;
    }


    public String getSPO2Value() {
        return SPO2Value;
    }

    public void setSPO2Value(String SPO2Value) {
        this.SPO2Value = SPO2Value;
    }

    public String getSystolicValue() {
        return systolicValue;
    }

    public void setSystolicValue(String systolicValue) {
        this.systolicValue = systolicValue;
    }

    public String getDiastolicValue() {
        return diastolicValue;
    }

    public void setDiastolicValue(String diastolicValue) {
        this.diastolicValue = diastolicValue;
    }

    public String getPulseRateValue() {
        return pulseRateValue;
    }

    public void setPulseRateValue(String pulseRateValue) {
        this.pulseRateValue = pulseRateValue;
    }

    /**
     * isSelected, isPlaying and isRefresh are independent; setting one never clears the others.
     */
    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }

    public boolean isPlaying() {
        return isPlaying;
    }

    public void setPlaying(boolean playing) {
        isPlaying = playing;
    }

    public boolean isRefresh() {
        return isRefresh;
    }

    public void setRefresh(boolean refresh) {
        isRefresh = refresh;
    }

    public String getImgFilePath() {
        return imgFilePath;
    }

    public void setImgFilePath(String imgFilePath) {
        this.imgFilePath = imgFilePath;
    }

    public Vital() {
    }

    /**
     * The read order differs from the field declaration order (imgSrc comes after unit,
     * imgFilePath and readingTime last) and must stay identical to writeToParcel, or every later
     * value lands in the wrong field.
     */
    protected Vital(Parcel in) {
        title = in.readString();
        value = in.readString();
        unit = in.readString();
        imgSrc = in.readInt();
        SPO2Value = in.readString();
        systolicValue = in.readString();
        diastolicValue = in.readString();
        pulseRateValue = in.readString();
        // Each flag is one byte; writeToParcel writes 1 for true and 0 for false, and any non-zero
        // byte reads back as true.
        isSelected = in.readByte() != 0;
        isPlaying = in.readByte() != 0;
        isRefresh = in.readByte() != 0;
        imgFilePath = in.readString();
        readingTime = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(value);
        dest.writeString(unit);
        dest.writeInt(imgSrc);
        dest.writeString(SPO2Value);
        dest.writeString(systolicValue);
        dest.writeString(diastolicValue);
        dest.writeString(pulseRateValue);
        dest.writeByte((byte) (isSelected ? 1 : 0));
        dest.writeByte((byte) (isPlaying ? 1 : 0));
        dest.writeByte((byte) (isRefresh ? 1 : 0));
        dest.writeString(imgFilePath);
        dest.writeString(readingTime);
    }
}
