/*
 * Carries a form_data list of SpinnerPreset entries parsed by Gson, declared both Serializable and
 * Parcelable so it can travel in a Bundle either way.
 */
package com.britevan.oni.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class SearchOtherPastResponse implements Serializable, Parcelable {
    /**
     * Package-private, so other classes in com.britevan.oni.models can read it without the getter;
     * it stays null when form_data is absent.
     */
    @SerializedName("form_data")
    ArrayList<SpinnerPreset> otherData;

    public static final Creator<SearchOtherPastResponse> CREATOR = new Creator<SearchOtherPastResponse>() {
        @Override
        public SearchOtherPastResponse createFromParcel(Parcel in) {
            return new SearchOtherPastResponse(in);
        }

        @Override
        public SearchOtherPastResponse[] newArray(int size) {
            return new SearchOtherPastResponse[size];
        }
    };

    public SearchOtherPastResponse() {
    }

    /**
     * Returns the stored list itself, so edits to it change this response.
     */
    public ArrayList<SpinnerPreset> getOtherData() {
        return otherData;
    }

    public void setOtherData(ArrayList<SpinnerPreset> otherData) {
        this.otherData = otherData;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

    }

    protected SearchOtherPastResponse(Parcel in) {
    }
}
