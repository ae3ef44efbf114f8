package com.britevan.oni.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * One form of a ClinicalFormResponse category ("category_forms"). It is both Serializable and
 * Parcelable, like the response that holds it. No caller reads any member yet, so nothing goes
 * into the Parcel.
 */
public class ClinicalForm implements Serializable, Parcelable {

    public ClinicalForm() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

    }

    /**
     * Reads nothing, matching writeToParcel. Both must change together if fields are added.
     */
    protected ClinicalForm(Parcel in) {
    }

    public static final Creator<ClinicalForm> CREATOR = new Creator<ClinicalForm>() {
        @Override
        public ClinicalForm createFromParcel(Parcel source) {
            return new ClinicalForm(source);
        }

        @Override
        public ClinicalForm[] newArray(int size) {
            return new ClinicalForm[size];
        }
    };
}
