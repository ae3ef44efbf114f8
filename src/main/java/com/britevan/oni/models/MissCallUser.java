/*
 * Holds one queued caller read from a socket reply, and can be passed between Android components
 * as a Parcelable. The wrapper and its list entries share this type, so the Parcel constructor
 * reads the list before the sender name, in the order they are written.
 */
package com.britevan.oni.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * One queued caller; the socket reply holds the callers under "users".
 */
public class MissCallUser implements Parcelable {
    /**
     * Filled on the wrapper read from "users"; the getter returns it as held, or null when the key
     * is absent.
     */
    @SerializedName("users")
    private ArrayList<MissCallUser> userArrayList;
    @SerializedName("sender_name")
    private String senderName;

    public MissCallUser() {
    }

    public ArrayList<MissCallUser> getUserArrayList() {
        return userArrayList;
    }

    public String getSenderName() {
        return senderName;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes the nested list first and then the name; the Parcel constructor reads them back
        // in that order, building each nested caller through CREATOR.
        dest.writeTypedList(userArrayList);
        dest.writeString(senderName);
    }

    protected MissCallUser(Parcel in) {
        userArrayList = in.createTypedArrayList(MissCallUser.CREATOR);
        senderName = in.readString();
    }

    public static final Creator<MissCallUser> CREATOR = new Creator<MissCallUser>() {
        @Override
        public MissCallUser createFromParcel(Parcel in) {
            return new MissCallUser(in);
        }

        @Override
        public MissCallUser[] newArray(int size) {
            return new MissCallUser[size];
        }
    };
}
