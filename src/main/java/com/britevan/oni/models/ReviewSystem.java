/*
 * A distinct IntakeQuestion subtype with its own CREATOR, so a parcel reader can rebuild it as a
 * ReviewSystem instead of its parent type.
 */
package com.britevan.oni.models;

import android.os.Parcel;
import android.os.Parcelable;

public class ReviewSystem extends IntakeQuestion {

    /**
     * Must stay static and named CREATOR, as Android's Parcelable lookup requires for this class.
     */
    public static final Parcelable.Creator<ReviewSystem> CREATOR = new Parcelable.Creator<ReviewSystem>() {
        @Override
        public ReviewSystem createFromParcel(Parcel in) {
            return new ReviewSystem(in);
        }

        @Override
        public ReviewSystem[] newArray(int size) {
            return new ReviewSystem[size];
        }
    };

    public ReviewSystem() {

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

    }

    protected ReviewSystem(Parcel in) {
    }
}
