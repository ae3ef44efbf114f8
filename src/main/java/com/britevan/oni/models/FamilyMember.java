package com.britevan.oni.models;

import com.google.gson.annotations.SerializedName;

/**
 * One row of the intake "family" list. The relationship value is sent back as the "relationship"
 * field when that member's medical history is fetched or saved.
 */
public class FamilyMember {
    @SerializedName("relationship")
    private String relationship;

    @SerializedName("name")
    private String name;

    @SerializedName("status")
    private String status;

    public String getRelationship() {
        return relationship;
    }

    public String getName() {
        return name;
    }

    public String getStatus() {
        return status;
    }
}
