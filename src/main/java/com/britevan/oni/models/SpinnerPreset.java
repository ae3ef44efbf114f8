/*
 * Generic id-and-name option for pickers, also reused as a response shape holding
 * consultation_modes and blood_groups lists of itself; RelationShip and State extend it unchanged.
 */
package com.britevan.oni.models;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class SpinnerPreset {
    /**
     * Default to empty strings, so toString gives "" rather than null when the no-arg constructor
     * is used and the key is absent.
     */
    String id = "";
    String name = "";
    @SerializedName("consultation_modes")
    private ArrayList<SpinnerPreset> consultationMOdes;
    @SerializedName("blood_groups")
    private ArrayList<SpinnerPreset> bloodGroups;

    public SpinnerPreset() {
    }

    public SpinnerPreset(String id, String name){
        this.id = id;
        this.name = name;
    }

    public ArrayList<SpinnerPreset> getConsultationMOdes() {
        return consultationMOdes;
    }

    public void setConsultationMOdes(ArrayList<SpinnerPreset> consultationMOdes) {
        this.consultationMOdes = consultationMOdes;
    }

    public ArrayList<SpinnerPreset> getBloodGroups() {
        return bloodGroups;
    }

    public void setBloodGroups(ArrayList<SpinnerPreset> bloodGroups) {
        this.bloodGroups = bloodGroups;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Returns name alone, so anything rendering the option through toString shows the name, not
     * the id.
     */
    @Override
    public String toString() {
        return name;
    }
}
