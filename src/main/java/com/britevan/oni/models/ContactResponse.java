/*
 * Holds two lists of Contact objects, allList and group_array, exposed through getters and setters
 * and declared Parcelable so the type can be handed to Android components.
 */
package com.britevan.oni.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class ContactResponse implements Parcelable {
    private ArrayList<Contact> allList;
    private ArrayList<Contact> group_array;

    /**
     * Leaves both lists null until a setter assigns them.
     */
    public ContactResponse() {
    }

    public ArrayList<Contact> getAllList() {
        return allList;
    }

    public void setAllList(ArrayList<Contact> allList) {
        this.allList = allList;
    }

    public ArrayList<Contact> getGroup_array() {
        return group_array;
    }

    public void setGroup_array(ArrayList<Contact> group_array) {
        this.group_array = group_array;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

    }

    public ContactResponse(Parcel in) {
    }

    /**
     * Rebuilds instances through the Parcel constructor and sizes arrays for the framework.
     */
    public static final Creator<ContactResponse> CREATOR = new Creator<ContactResponse>() {
        @Override
        public ContactResponse createFromParcel(Parcel in) {
            return new ContactResponse(in);
        }

        @Override
        public ContactResponse[] newArray(int size) {
            return new ContactResponse[size];
        }
    };
}
