/*
 * Holds one ICD problem code as Gson reads it, and can also be passed between Android components
 * as a Parcelable. writeToParcel and the Parcel constructor walk the same eight fields in the same
 * order, and CREATOR builds objects through that constructor. The same class serves as both the
 * reply wrapper and each code in its list, so parceling a wrapper also writes every nested code.
 */
package com.britevan.oni.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * One ICD problem code; the fetchproblem reply holds the codes under "icd_list".
 */
public class ICDCode implements Parcelable {
    /**
     * Set on the wrapper from "icd_list"; InTakeFormPresenter passes this list straight to the
     * view.
     */
    @SerializedName("icd_list")
    private ArrayList<ICDCode> icdCodeList;
    @SerializedName("id")
    private String id;
    @SerializedName("title")
    private String title;
    @SerializedName("code_icd10cm")
    private String codeICD10CM;
    @SerializedName("sct_concept_id")
    private String sctConceptId;
    @SerializedName("kndg_code")
    private String kndgCode;
    @SerializedName("status")
    private boolean status;
    /**
     * Carries no annotation, so Gson fills it only if the JSON has a key named exactly isSelected;
     * otherwise it starts false and is changed through setIsSelected.
     */
    private boolean isSelected;

    public ICDCode() {
    }

    public ArrayList<ICDCode> getIcdCodeList() {
        return icdCodeList;
    }

    /**
     * Returns an empty string instead of null when the id key is missing.
     */
    public String getId() {
        return id == null ? "" : id;
    }

    public String getTitle() {
        return title;
    }

    public String getCodeICD10CM() {
        return codeICD10CM;
    }

    public String getSctConceptId() {
        return sctConceptId;
    }

    public String getKndgCode() {
        return kndgCode;
    }

    public boolean getStatus() {
        return status;
    }

    public boolean getIsSelected() {
        return isSelected;
    }

    public void setIsSelected(boolean isSelected) {
        this.isSelected = isSelected;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The nested list goes first and each later field follows in a fixed order; the Parcel
        // constructor must read them in exactly this order, or every later field would shift.
        dest.writeTypedList(icdCodeList);
        dest.writeString(id);
        dest.writeString(title);
        dest.writeString(codeICD10CM);
        dest.writeString(sctConceptId);
        dest.writeString(kndgCode);
        // Booleans are written as one byte, 1 for true and 0 for false; reading treats any
        // non-zero byte as true.
        dest.writeByte(status ? (byte) 1 : (byte) 0);
        dest.writeByte(isSelected ? (byte) 1 : (byte) 0);
    }

    protected ICDCode(Parcel in) {
        // Rebuilds the nested list through the same CREATOR, so each nested code is read back by
        // this constructor.
        icdCodeList = in.createTypedArrayList(ICDCode.CREATOR);
        id = in.readString();
        title = in.readString();
        codeICD10CM = in.readString();
        sctConceptId = in.readString();
        kndgCode = in.readString();
        status = in.readByte() != 0;
        isSelected = in.readByte() != 0;
    }

    public static final Creator<ICDCode> CREATOR = new Creator<ICDCode>() {
        @Override
        public ICDCode createFromParcel(Parcel in) {
            return new ICDCode(in);
        }

        @Override
        public ICDCode[] newArray(int size) {
            return new ICDCode[size];
        }
    };
}
