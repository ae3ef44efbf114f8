package com.britevan.oni.models;

import com.google.gson.annotations.SerializedName;

/**
 * One named entry of the intake "others" list.
 */
public class OtherValue {
    @SerializedName("name")
    private String name;

    public String getName() {
        return name;
    }
}
