/*
 * Used both for the reply object, which holds the coordinator list, and for each coordinator in
 * it.
 */
package com.britevan.oni.models;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * One coordinator; the reply object holds the coordinators under "coordinators".
 */
public class Coordinator {
    @SerializedName("coordinators")
    private ArrayList<Coordinator> coordinators;
    /**
     * These fields have no annotation, so Gson reads JSON keys spelled exactly like the field
     * names.
     */
    private String coordinator_name;
    private String org_name;
    private String coordinator_user_id;

    public ArrayList<Coordinator> getCoordinators() {
        return coordinators;
    }

    public String getCoordinator_name() {
        return coordinator_name;
    }

    public String getOrg_name() {
        return org_name;
    }

    public String getCoordinator_user_id() {
        return coordinator_user_id;
    }
}
