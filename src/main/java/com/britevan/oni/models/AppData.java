/*
 * Holds server connection settings read from JSON through Gson and passed between Android
 * components as a Parcelable. The server_url, api, base, turn, turnU, turnP and cert_file_path
 * keys fill the URL, credential and certificate path fields; appData and isUpdated carry no
 * annotation, so default Gson matches them by field name. writeToParcel and the Parcel constructor
 * must keep the same field order.
 */
package com.britevan.oni.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class AppData implements Parcelable {
    private String appData;
    @SerializedName("server_url")
    private String baseUrl;
    @SerializedName("api")
    private String baseUrlNode;
    @SerializedName("base")
    private String socketUrl;
    @SerializedName("turn")
    private String turnUrl;
    @SerializedName("turnU")
    private String turnUsereName;
    @SerializedName("turnP")
    private String turnPassword;
    @SerializedName("cert_file_path")
    private String certificatePath;

    public String getBaseUrlNode() {
        return baseUrlNode;
    }

    public void setBaseUrlNode(String baseUrlNode) {
        this.baseUrlNode = baseUrlNode;
    }

    public String getSocketUrl() {
        return socketUrl;
    }

    public void setSocketUrl(String socketUrl) {
        this.socketUrl = socketUrl;
    }

    public String getTurnUrl() {
        return turnUrl;
    }

    public void setTurnUrl(String turnUrl) {
        this.turnUrl = turnUrl;
    }

    public String getTurnUsereName() {
        return turnUsereName;
    }

    public void setTurnUsereName(String turnUsereName) {
        this.turnUsereName = turnUsereName;
    }

    public String getTurnPassword() {
        return turnPassword;
    }

    public void setTurnPassword(String turnPassword) {
        this.turnPassword = turnPassword;
    }

    public String getCertificatePath() {
        return certificatePath;
    }

    public void setCertificatePath(String certificatePath) {
        this.certificatePath = certificatePath;
    }

    /**
     * Static accessor for the same CREATOR instance declared below.
     */
    public static Creator<AppData> getCREATOR() {
        return CREATOR;
    }

    public String getAppData() {
        return appData;
    }

    public void setAppData(String appData) {
        this.appData = appData;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    private boolean isUpdated;

    public boolean isUpdated() {
        return isUpdated;
    }

    public void setUpdated(boolean updated) {
        isUpdated = updated;
    }

    /**
     * An instance built here has every string null and isUpdated false until setters or Gson fill
     * it.
     */
    public AppData(){}

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.appData);
        dest.writeString(this.baseUrl);
        dest.writeString(this.baseUrlNode);
        // The boolean travels as a byte, 1 for true and 0 for false, fourth in the sequence
        // between baseUrlNode and socketUrl.
        dest.writeByte(this.isUpdated ? (byte) 1 : (byte) 0);
        dest.writeString(this.socketUrl);
        dest.writeString(this.turnUrl);
        dest.writeString(this.turnUsereName);
        dest.writeString(this.turnPassword);
        dest.writeString(this.certificatePath);
    }

    protected AppData(Parcel in) {
        this.appData = in.readString();
        this.baseUrl = in.readString();
        this.baseUrlNode = in.readString();
        // Any nonzero byte reads back as true; this read must stay fourth to line up with
        // writeToParcel.
        this.isUpdated = in.readByte() != 0;
        this.socketUrl = in.readString();
        this.turnUrl = in.readString();
        this.turnUsereName = in.readString();
        this.turnPassword = in.readString();
        this.certificatePath = in.readString();
    }

    /**
     * Used by the Parcel framework to rebuild instances through the protected Parcel constructor
     * and to size arrays.
     */
    public static final Creator<AppData> CREATOR = new Creator<AppData>() {
        @Override
        public AppData createFromParcel(Parcel source) {
            return new AppData(source);
        }

        @Override
        public AppData[] newArray(int size) {
            return new AppData[size];
        }
    };
}
