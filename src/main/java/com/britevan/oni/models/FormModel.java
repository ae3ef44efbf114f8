package com.britevan.oni.models;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * A patient registration form entry; the reply object holds the entries under "form".
 */
public class FormModel {
    @SerializedName("form")
    private ArrayList<FormModel> formModelList;

    public ArrayList<FormModel> getFormModelList() {
        return formModelList;
    }
}
