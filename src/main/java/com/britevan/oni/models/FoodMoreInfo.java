/*
 * Models one info record with ids, an info type and text, plus up to three nested records of the
 * same class under more_info, food_info and diseases_info, and moves the whole tree through a
 * Parcel. Gson fills it from JSON; writeToParcel writes the nested records first and each of them
 * writes its own nested records in turn, so the parcel holds the tree depth first.
 */
package com.britevan.oni.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class FoodMoreInfo implements Parcelable {

    /**
     * Self-typed fields let the JSON nest records inside records; each may be null when its key is
     * absent.
     */
    @SerializedName("more_info")
    private FoodMoreInfo moreInfo;
    @SerializedName("food_info")
    private FoodMoreInfo foodInfo;
    @SerializedName("diseases_info")
    private FoodMoreInfo diseasesInfo;
    /**
     * Capitalised field name, mapped from the id key; getId and setId expose it.
     */
    @SerializedName("id")
    private String Id;
    @SerializedName("allocation_id")
    private String allocationId;
    @SerializedName("info_type")
    private String infoType;
    @SerializedName("followupalloc_id")
    private String followUpallocid;
    @SerializedName("coordinator_id")
    private String coordinatorId;
    @SerializedName("info")
    private String info;

    /**
     * The read order must match writeToParcel: foodInfo, moreInfo and diseasesInfo first, then Id,
     * allocationId, infoType, followUpallocid, coordinatorId and info. This differs from the field
     * declaration order, which starts with moreInfo.
     */
    protected FoodMoreInfo(Parcel in) {
        // readParcelable uses this class loader to find CREATOR for each nested record; a null
        // written by writeParcelable comes back as null.
        this.foodInfo = in.readParcelable(FoodMoreInfo.class.getClassLoader());
        this.moreInfo = in.readParcelable(FoodMoreInfo.class.getClassLoader());
        this.diseasesInfo = in.readParcelable(FoodMoreInfo.class.getClassLoader());
        this.Id = in.readString();
        this.allocationId = in.readString();
        this.infoType = in.readString();
        this.followUpallocid = in.readString();
        this.coordinatorId = in.readString();
        this.info = in.readString();
    }

    public FoodMoreInfo getFoodInfo() {
        return foodInfo;
    }

    public void setFoodInfo(FoodMoreInfo foodInfo) {
        this.foodInfo = foodInfo;
    }

    public String getId() {
        return Id;
    }

    public void setId(String id) {
        Id = id;
    }

    public String getFollowUpallocid() {
        return followUpallocid;
    }

    public void setFollowUpallocid(String followUpallocid) {
        this.followUpallocid = followUpallocid;
    }

    public String getCoordinatorId() {
        return coordinatorId;
    }

    public void setCoordinatorId(String coordinatorId) {
        this.coordinatorId = coordinatorId;
    }

    public String getInfo() {
        return info;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public FoodMoreInfo getMoreInfo() {
        return moreInfo;
    }

    public void setMoreInfo(FoodMoreInfo moreInfo) {
        this.moreInfo = moreInfo;
    }

    public FoodMoreInfo getDiseasesInfo() {
        return diseasesInfo;
    }

    public void setDiseasesInfo(FoodMoreInfo diseasesInfo) {
        this.diseasesInfo = diseasesInfo;
    }

    public String getAllocationId() {
        return allocationId;
    }

    public void setAllocationId(String allocationId) {
        this.allocationId = allocationId;
    }

    public String getInfoType() {
        return infoType;
    }

    public void setInfoType(String infoType) {
        this.infoType = infoType;
    }

    /**
     * Static accessor returning the CREATOR field declared at the end of the class.
     */
    public static Creator<FoodMoreInfo> getCREATOR() {
        return CREATOR;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes the three nested objects and then six strings.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // flags pass through unchanged so nested records are written under the same conditions as
        // their parent.
        dest.writeParcelable(this.foodInfo, flags);
        dest.writeParcelable(this.moreInfo, flags);
        dest.writeParcelable(this.diseasesInfo, flags);
        dest.writeString(this.Id);
        dest.writeString(this.allocationId);
        dest.writeString(this.infoType);
        dest.writeString(this.followUpallocid);
        dest.writeString(this.coordinatorId);
        dest.writeString(this.info);
    }

    /**
     * Entry point the Parcel framework and readParcelable call for every record in the tree, top
     * level and nested alike.
     */
    public static final Creator<FoodMoreInfo> CREATOR = new Creator<FoodMoreInfo>() {
        @Override
        public FoodMoreInfo createFromParcel(Parcel in) {
            return new FoodMoreInfo(in);
        }

        @Override
        public FoodMoreInfo[] newArray(int size) {
            return new FoodMoreInfo[size];
        }
    };
}
