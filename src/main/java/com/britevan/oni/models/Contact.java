/*
 * Maps a contact record or a contact group from JSON keys. Some getters turn null into an empty
 * string, and toString gives the group name, so lists of groups show their names.
 */
package com.britevan.oni.models;

import com.google.gson.annotations.SerializedName;

/**
 * A contact or a contact group. toString gives the group name for list adapters.
 */
public class Contact {
    @SerializedName("id")
    private String id;
    @SerializedName("group_id")
    private String groupId;
    @SerializedName("group_name")
    private String groupName;
    @SerializedName("doctor_name")
    private String doctorName;
    @SerializedName("phone")
    private String phone;
    @SerializedName("scheduled")
    private String scheduled;

    public Contact() {
    }

    /**
     * Null becomes "" for id, groupId and scheduled; doctorName and phone can still return null.
     */
    public String getId() {
        return id == null ? "" : id;
    }

    public String getGroupId() {
        return groupId == null ? "" : groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public String getDoctorName() {
        return doctorName;
    }

    public String getPhone() {
        return phone;
    }

    public String getScheduled() {
        return scheduled == null ? "" : scheduled;
    }

    @Override
    public String toString() {
        // A missing group name shows as an empty row rather than the text "null".
        return groupName == null ? "" : groupName;
    }
}
