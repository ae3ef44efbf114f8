/*
 * Holds one favourite entry: an id, a category heading from category_head and a list of
 * FavouriteCategoryDetails from category_detalis, with getters and setters and a Parcelable
 * creator.
 */
package com.britevan.oni.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class FavouriteForm implements Parcelable {
        String id;
        @SerializedName("category_head")
        String categoryHead;
        @SerializedName("category_detalis")
        ArrayList<FavouriteCategoryDetails> categoryDetalis;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getCategoryHead() {
        return categoryHead;
    }

    public void setCategoryHead(String categoryHead) {
        this.categoryHead = categoryHead;
    }

    public ArrayList<FavouriteCategoryDetails> getCategoryDetalis() {
        return categoryDetalis;
    }

    public void setCategoryDetalis(ArrayList<FavouriteCategoryDetails> categoryDetalis) {
        this.categoryDetalis = categoryDetalis;
    }

    /**
     * Starts with empty strings and an empty list rather than nulls, so getters return non-null
     * values unless a setter or parsed data replaces them.
     */
    public FavouriteForm() {
        this.id="";
        this.categoryHead="";
        this.categoryDetalis=new ArrayList<>();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

    }

    protected FavouriteForm(Parcel in) {
    }

    /**
     * createFromParcel goes through the protected Parcel constructor.
     */
    public static final Creator<FavouriteForm> CREATOR = new Creator<FavouriteForm>() {
        @Override
        public FavouriteForm createFromParcel(Parcel source) {
            return new FavouriteForm(source);
        }

        @Override
        public FavouriteForm[] newArray(int size) {
            return new FavouriteForm[size];
        }
    };
}
