/*
 * Holds clinical forms grouped under a category name, a nested list of further responses under
 * FormArray, and favourite form data, all filled from JSON by Gson. Parceling covers the category
 * name, the form list and the nested list; the three favourite lists are not written or read
 * there.
 */
package com.britevan.oni.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class ClinicalFormResponse implements Serializable,Parcelable {
    @SerializedName("category_forms")
    private ArrayList<ClinicalForm> clinicalForms;
    @SerializedName("category")
    private String categoryName;

    /**
     * Elements share this class, so a response can contain other responses, each with its own
     * category name and forms.
     */
    @SerializedName("FormArray")
    ArrayList<ClinicalFormResponse> clinicalFormResponseArrayList;

    /**
     * Leaves every field null for Gson or the setters to fill.
     */
    public ClinicalFormResponse() {
    }

    public ArrayList<ClinicalForm> getClinicalForms() {
        return clinicalForms;
    }

    public void setClinicalForms(ArrayList<ClinicalForm> clinicalForms) {
        this.clinicalForms = clinicalForms;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public void setCategoryName(String categoryName) {
        this.categoryName = categoryName;
    }


    /**
     * These three lists are filled only by Gson or the setters; the Parcel constructor leaves them
     * null.
     */
    @SerializedName("favorite_data")
    ArrayList<FavouriteForm> favaouritedFormArray;
    @SerializedName("category_data")
    ArrayList<SpinnerPreset> favCategoryArray;
    @SerializedName("form_data")
    ArrayList<SpinnerPreset> favFormArray;

    public ArrayList<ClinicalFormResponse> getClinicalFormResponseArrayList() {
        return clinicalFormResponseArrayList;
    }

    public void setClinicalFormResponseArrayList(ArrayList<ClinicalFormResponse> clinicalFormResponseArrayList) {
        this.clinicalFormResponseArrayList = clinicalFormResponseArrayList;
    }


    public ArrayList<SpinnerPreset> getFavCategoryArray() {
        return favCategoryArray;
    }

    public void setFavCategoryArray(ArrayList<SpinnerPreset> favCategoryArray) {
        this.favCategoryArray = favCategoryArray;
    }

    public ArrayList<SpinnerPreset> getFavFormArray() {
        return favFormArray;
    }

    public void setFavFormArray(ArrayList<SpinnerPreset> favFormArray) {
        this.favFormArray = favFormArray;
    }

    public ArrayList<FavouriteForm> getFavaouritedFormArray() {
        return favaouritedFormArray;
    }

    public void setFavaouritedFormArray(ArrayList<FavouriteForm> favaouritedFormArray) {
        this.favaouritedFormArray = favaouritedFormArray;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.categoryName);
        // writeTypedList needs ClinicalForm.CREATOR on the reading side, which the Parcel
        // constructor supplies in the same position.
        dest.writeTypedList(this.clinicalForms);
        // Nested responses are written with their class so readList can call this class's CREATOR
        // for each.
        dest.writeList(this.clinicalFormResponseArrayList);
    }

    protected ClinicalFormResponse(Parcel in) {
        this.categoryName = in.readString();
        this.clinicalForms = in.createTypedArrayList(ClinicalForm.CREATOR);
        // Created before readList so the nested list is never null after unparcelling.
        this.clinicalFormResponseArrayList = new ArrayList<ClinicalFormResponse>();
        in.readList(this.clinicalFormResponseArrayList, ClinicalFormResponse.class.getClassLoader());
    }

    public static final Creator<ClinicalFormResponse> CREATOR = new Creator<ClinicalFormResponse>() {
        @Override
        public ClinicalFormResponse createFromParcel(Parcel source) {
            return new ClinicalFormResponse(source);
        }

        @Override
        public ClinicalFormResponse[] newArray(int size) {
            return new ClinicalFormResponse[size];
        }
    };
}
