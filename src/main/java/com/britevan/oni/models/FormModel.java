package com.britevan.oni.models;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * A patient registration form question (id, text, type, options, as an intake question); the reply
 * object holds the questions under "form".
 */
public class FormModel extends IntakeQuestion {
    @SerializedName("form")
    private ArrayList<FormModel> formModelList;

    public ArrayList<FormModel> getFormModelList() {
        return formModelList;
    }
}
