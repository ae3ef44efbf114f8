/*
 * Holds the logged-in technician as Gson reads it: ids, session id, display name, location, card
 * reader id and time-out. Every field is a String that stays null when its key is missing, and the
 * class offers getters only.
 */
package com.britevan.oni.models;

import com.google.gson.annotations.SerializedName;

/**
 * The logged-in technician as returned by login, qrCodeScanData and verifyUserId.
 */
public class User {
    @SerializedName("id")
    private String id;
    @SerializedName("session_id")
    private String sessionId;
    @SerializedName("user_id")
    private String userId;
    @SerializedName("user_name")
    private String userName;
    @SerializedName("location")
    private String location;
    @SerializedName("card_reader_id")
    private String cardReaderId;
    /**
     * Kept as a String, so a numeric time-out is its text and callers must parse it before using
     * it as a number.
     */
    @SerializedName("time_out")
    private String timeOut;

    public String getId() {
        return id;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }

    public String getLocation() {
        return location;
    }

    public String getCardReaderId() {
        return cardReaderId;
    }

    public String getTimeOut() {
        return timeOut;
    }
}
