package com.britevan.oni.models;

import com.google.gson.annotations.SerializedName;

/**
 * One row of the intake "allergy" list: the medicine, the reaction and its status. Gson-only; a
 * key missing from the JSON leaves its getter returning null.
 */
public class IntakeAllergy {
    @SerializedName("medicine_name")
    private String medicineName;

    @SerializedName("reaction")
    private String reaction;

    @SerializedName("status")
    private String status;

    public String getMedicineName() {
        return medicineName;
    }

    public String getReaction() {
        return reaction;
    }

    public String getStatus() {
        return status;
    }
}
