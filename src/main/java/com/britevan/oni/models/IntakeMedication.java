/*
 * Holds one medication row as Gson reads it: the name, form, strength, quantity, notes, refills,
 * start and end dates, and route. Every field is a plain String with no parsing or defaults
 * applied.
 */
package com.britevan.oni.models;

import com.google.gson.annotations.SerializedName;

/**
 * One medication row of the intake lists "active_medication" and "past_medication". Gson-only;
 * a key missing from the JSON leaves its getter returning null.
 */
public class IntakeMedication {
    @SerializedName("medicine_name")
    private String medicineName;

    @SerializedName("form")
    private String form;

    @SerializedName("strength")
    private String strength;

    /**
     * A String field, so a JSON number is kept as its text; for example a quantity of 30 is read
     * as "30". The refills field below behaves the same way.
     */
    @SerializedName("quantity")
    private String quantity;

    @SerializedName("notes")
    private String notes;

    @SerializedName("refills")
    private String refills;

    /**
     * The field and its getter keep the underscore name, while endDate and the other fields use
     * camel case.
     */
    @SerializedName("start_date")
    private String start_date;

    @SerializedName("end_date")
    private String endDate;

    @SerializedName("route_name")
    private String routeName;

    public String getMedicineName() {
        return medicineName;
    }

    public String getForm() {
        return form;
    }

    public String getStrength() {
        return strength;
    }

    public String getQuantity() {
        return quantity;
    }

    public String getNotes() {
        return notes;
    }

    public String getRefills() {
        return refills;
    }

    public String getStart_date() {
        return start_date;
    }

    public String getEndDate() {
        return endDate;
    }

    public String getRouteName() {
        return routeName;
    }
}
