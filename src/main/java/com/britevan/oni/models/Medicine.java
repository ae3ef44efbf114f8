/*
 * Holds one medicine search result as Gson reads it, with its brand and chemical names; the same
 * class also serves as the reply wrapper.
 */
package com.britevan.oni.models;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * One medicine search result; the reply object holds the results under "medicines".
 */
public class Medicine {
    /**
     * Set on the wrapper object only; each entry is itself a Medicine.
     */
    @SerializedName("medicines")
    private ArrayList<Medicine> medicineList;
    @SerializedName("medicine_name")
    private String medicineName;
    @SerializedName("chemical_name")
    private String chemicalName;

    public ArrayList<Medicine> getMedicineList() {
        return medicineList;
    }

    public String getMedicineName() {
        return medicineName;
    }

    public String getChemicalName() {
        return chemicalName;
    }
}
