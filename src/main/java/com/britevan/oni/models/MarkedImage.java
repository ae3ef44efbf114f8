package com.britevan.oni.models;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * One saved pain scale image; the reply object holds the images under "images".
 */
public class MarkedImage {
    @SerializedName("images")
    private ArrayList<MarkedImage> images;
    private String file_path;
    @SerializedName("date")
    private String date;

    public ArrayList<MarkedImage> getImages() {
        return images;
    }

    public String getFile_path() {
        return file_path;
    }

    public String getDate() {
        return date;
    }
}
