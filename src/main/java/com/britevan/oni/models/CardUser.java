/*
 * Carries the details of one ID card between screens as a Parcelable. Values are set through
 * setters, and all twelve fields are written to the Parcel and read back in one fixed order.
 * gender and imageId have setters but no getters, so they can be carried across but not read back.
 */
package com.britevan.oni.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Details read from a Thai ID card; filled locally, not from JSON.
 */
public class CardUser implements Parcelable {
    /**
     * Card number as text, so any leading zeros are kept.
     */
    private String identificationNumber;
    /**
     * Name in Thai, held apart from the split title, first, middle and last name.
     */
    private String thaiName;
    private String title;
    private String firstName;
    private String middleName;
    private String lastName;
    private String address;
    /**
     * Dates are kept as text; nothing here parses or checks them.
     */
    private String issueDate;
    private String expiyDate;
    private String dob;
    private String gender;
    private String imageId;

    /**
     * Empty constructor; the fields stay null until their setters run.
     */
    public CardUser() {
    }

    public String getIdentificationNumber() {
        return identificationNumber;
    }

    public void setIdentificationNumber(String identificationNumber) {
        this.identificationNumber = identificationNumber;
    }

    public String getThaiName() {
        return thaiName;
    }

    public void setThaiName(String thaiName) {
        this.thaiName = thaiName;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getMiddleName() {
        return middleName;
    }

    public void setMiddleName(String middleName) {
        this.middleName = middleName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getIssueDate() {
        return issueDate;
    }

    public void setIssueDate(String issueDate) {
        this.issueDate = issueDate;
    }

    public String getExpiyDate() {
        return expiyDate;
    }

    public void setExpiyDate(String expiyDate) {
        this.expiyDate = expiyDate;
    }

    public String getDob() {
        return dob;
    }

    public void setDob(String dob) {
        this.dob = dob;
    }

    /**
     * Set only; this class has no getter for it.
     */
    public void setGender(String gender) {
        this.gender = gender;
    }

    /**
     * Set only, like gender, but still written to and read from the Parcel.
     */
    public void setImageId(String imageId) {
        this.imageId = imageId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Twelve strings in a fixed order: identification number, Thai name, title, three name
        // parts, address, issue date, expiry date, date of birth, gender, image id.
        dest.writeString(identificationNumber);
        dest.writeString(thaiName);
        dest.writeString(title);
        dest.writeString(firstName);
        dest.writeString(middleName);
        dest.writeString(lastName);
        dest.writeString(address);
        dest.writeString(issueDate);
        dest.writeString(expiyDate);
        dest.writeString(dob);
        dest.writeString(gender);
        dest.writeString(imageId);
    }

    /**
     * Must read in the same order as writeToParcel; a changed order would put values in the wrong
     * fields without any error.
     */
    protected CardUser(Parcel in) {
        identificationNumber = in.readString();
        thaiName = in.readString();
        title = in.readString();
        firstName = in.readString();
        middleName = in.readString();
        lastName = in.readString();
        address = in.readString();
        issueDate = in.readString();
        expiyDate = in.readString();
        dob = in.readString();
        gender = in.readString();
        imageId = in.readString();
    }

    /**
     * Used by Parcel to rebuild a card user from an intent.
     */
    public static final Creator<CardUser> CREATOR = new Creator<CardUser>() {
        @Override
        public CardUser createFromParcel(Parcel in) {
            return new CardUser(in);
        }

        @Override
        public CardUser[] newArray(int size) {
            return new CardUser[size];
        }
    };
}
