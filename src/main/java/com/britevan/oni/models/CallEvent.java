/*
 * Plain data holder with four string fields filled from the sender_user_id, broadcast_id,
 * sender_name and alert_type JSON keys, each with a getter and setter. The fields are
 * package-private, so classes in the same package can read them without the getters.
 */
package com.britevan.oni.models;

import com.google.gson.annotations.SerializedName;

public class CallEvent {

    @SerializedName("sender_user_id")
    String sender;
    @SerializedName("broadcast_id")
    String broadcastId;
    @SerializedName("sender_name")
    String senderName;
    @SerializedName("alert_type")
    String alert_type;

    public String getSender() {
        return sender;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public String getBroadcastId() {
        return broadcastId;
    }

    public void setBroadcastId(String broadcastId) {
        this.broadcastId = broadcastId;
    }

    public String getSenderName() {
        return senderName;
    }

    public void setSenderName(String senderName) {
        this.senderName = senderName;
    }

    public String getAlert_type() {
        return alert_type;
    }

    public void setAlert_type(String alert_type) {
        this.alert_type = alert_type;
    }
}
