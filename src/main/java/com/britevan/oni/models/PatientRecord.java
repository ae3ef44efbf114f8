/*
 * Holds one uploaded patient record, with its address and upload date, as Gson reads it; the same
 * class also serves as the reply wrapper.
 */
package com.britevan.oni.models;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * One uploaded patient record; the reply object holds the records under "records".
 */
public class PatientRecord {
    /**
     * Set on the wrapper read from "records"; each entry is itself a PatientRecord.
     */
    @SerializedName("records")
    private ArrayList<PatientRecord> recordArrayList;
    @SerializedName("record_url")
    private String recordUrl;
    @SerializedName("upload_date")
    private String uploadDate;

    public ArrayList<PatientRecord> getRecordArrayList() {
        return recordArrayList;
    }

    public String getRecordUrl() {
        return recordUrl;
    }

    public String getUploadDate() {
        return uploadDate;
    }
}
