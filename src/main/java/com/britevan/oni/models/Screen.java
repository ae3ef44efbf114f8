package com.britevan.oni.models;

import com.google.gson.annotations.SerializedName;

/**
 * A home screen choice, shown by its name in HomeConfigurationRecyclerAdapter.
 */
public class Screen {
    @SerializedName("name")
    private String name;

    public String getName() {
        return name;
    }
}
