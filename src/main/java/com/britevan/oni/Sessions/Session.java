/*
 * Keeps the app's login, call-state, server-endpoint and profile values in one private
 * SharedPreferences file, behind static getters and setters keyed by fixed strings. The
 * constructor must run first, because it fills the two static fields that every accessor uses.
 * Each setter writes through the one shared editor and calls apply(), so the in-memory value
 * changes at once and the disk write happens in the background. Each getter reads directly from
 * the preferences and returns a fixed default when the key was never written. Pictures are kept as
 * Base64 text of PNG bytes and decoded back to bitmaps on read.
 */
package com.britevan.oni.Sessions;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;

/**
 * Every member is static, so all instances and callers share one store; the constructor's only job
 * is to set that store up.
 */
public class Session {
    /**
     * Read side of the store; every getter queries it directly, so it sees values written by
     * apply() straight away.
     */
    public static SharedPreferences mPref;
    /**
     * The single editor shared by every setter; each apply() also commits any other edits still
     * pending on it, so writes from different setters are never kept apart.
     */
    public static SharedPreferences.Editor mEditor;

    /**
     * Only ever writes true; no method in this class sets the flag back to false.
     */
    public static void setDeviceRegistered() {
        mEditor.putBoolean("isDeviceRegistered", true);
        mEditor.apply();
    }

    public static boolean isDeviceRegistered() {
        return mPref.getBoolean("isDeviceRegistered", false);
    }

    /**
     * Stores the argument exactly as passed, despite the parameter name; the getter's default of
     * true means alerts read as on until this is first called.
     */
    public static void setEmergencyAlertOnOff(boolean notOn) {
        mEditor.putBoolean("emergencyNotificationsOnOff", notOn);
        mEditor.apply();
    }

    public static boolean getEmergencyAlertOnOff() {
        return mPref.getBoolean("emergencyNotificationsOnOff", true);
    }

    /**
     * Same pattern as the alert flag: stored as given, and read as true until written.
     */
    public static void setEmergencyCallOnOff(boolean notOn) {
        mEditor.putBoolean("callNotificationsOnOff", notOn);
        mEditor.apply();
    }

    public static boolean getEmergencyCallOnOff() {
        return mPref.getBoolean("callNotificationsOnOff", true);
    }

    /**
     * Stored as given, and read as true until first written, like the other two notification
     * flags.
     */
    public static void setEmergencyChatOnOff(boolean notOn) {
        mEditor.putBoolean("chatNotificationsOnOff", notOn);
        mEditor.apply();
    }

    public static boolean getEmergencyChatOnOff() {
        return mPref.getBoolean("chatNotificationsOnOff", true);
    }

    public static void setIsCalling(boolean isCalling) {
        // The log line reads the emergency id and the calling flag before the put below, so it
        // shows the previous calling state, not the one being set.
        Log.d("TiaMD ", "Socket: emergencyID " + getEmergencyId() + " getIsCalling " + Session.getIsCalling());
        mEditor.putBoolean("isCalling", isCalling);
        mEditor.apply();
    }

    public static boolean getIsCalling() {
        return mPref.getBoolean("isCalling", false);
    }

    /**
     * Like the other call-state flags, this reads as false until it is first written.
     */
    public static void setIsRunning(boolean isRunning) {
        mEditor.putBoolean("isRunning", isRunning);
        mEditor.apply();
    }

    public static boolean getIsRunning() {
        return mPref.getBoolean("isRunning", false);
    }

    public static void setCallDropped(boolean isCallDropped) {
        mEditor.putBoolean("isCallDropped", isCallDropped);
        mEditor.apply();
    }

    public static boolean getIsCallDropped() {
        return mPref.getBoolean("isCallDropped", false);
    }

    public static void setIsCallback(boolean isCallback) {
        mEditor.putBoolean("isCallback", isCallback);
        mEditor.apply();
    }

    public static boolean getIsCallback() {
        return mPref.getBoolean("isCallback", false);
    }

    public static void setIsCartCall(boolean isCartCall) {
        mEditor.putBoolean("isCartCall", isCartCall);
        mEditor.apply();
    }

    public static boolean getIsCartCall() {
        return mPref.getBoolean("isCartCall", false);
    }

    /**
     * Any string is accepted; an empty string is stored as empty and is not replaced by the
     * default.
     */
    public static void setAppCode(String appCode) {
        mEditor.putString("appCode", appCode);
        mEditor.apply();
    }

    public static String getAppCode() {
        // This fallback applies only while the key is absent; once a value has been written, it is
        // returned instead.
        return mPref.getString("appCode", "RCTPONI");
    }

    public static void setIsCallForwarding(boolean isCallForwarding) {
        mEditor.putBoolean("isCallForwarding", isCallForwarding);
        mEditor.apply();
    }

    public static boolean getIsCallForwarding() {
        return mPref.getBoolean("isCallForwarding", false);
    }

    public static void setEncounterId(String encounterId) {
        mEditor.putString("encounter_id", encounterId);
        mEditor.apply();
    }

    public static String getEncounterId() {
        // Missing and cleared ids both read as an empty string, so callers cannot tell the two
        // apart.
        return mPref.getString("encounter_id", "");
    }

    public static void setIsNormalCallFromWeb(boolean isNormalCallFromWeb) {
        mEditor.putBoolean("isNormalCallFromWeb", isNormalCallFromWeb);
        mEditor.apply();
    }

    public static boolean getIsNormalCallFromWeb() {
        return mPref.getBoolean("isNormalCallFromWeb", false);
    }

    /**
     * Reads the same key that setIsEmergencyFromMobile writes, despite the different spelling of
     * the method name.
     */
    public static boolean getIsEmergencyFromMObile() {
        return mPref.getBoolean("isEmergencyFromMobile", false);
    }

    public static void setIsEmergencyFromMobile(boolean isEmergencyFromMobile) {
        mEditor.putBoolean("isEmergencyFromMobile", isEmergencyFromMobile);
        mEditor.apply();
    }

    public static void setIsIceConnected(boolean isIceConnected) {
        mEditor.putBoolean("isIceConnected", isIceConnected);
        mEditor.apply();
    }

    public static boolean getIsIceConnected() {
        return mPref.getBoolean("isIceConnected", false);
    }

    public static void setIsCrashed(boolean isCrashed) {
        mEditor.putBoolean("isCrashed", isCrashed);
        mEditor.apply();
    }

    public static boolean getIsCrashed() {
        return mPref.getBoolean("isCrashed", false);
    }

    public static String getFCMToken() {
        // The contains() check returns "" for a missing key; for a present key getString returns
        // the stored value, so both paths give "" when nothing was saved.
        return mPref.contains("FCMToken") ? mPref.getString("FCMToken", "") : "";

    }

    public static void setFCMToken(String fcmToken) {
        mEditor.putString("FCMToken", fcmToken);
        mEditor.apply();
    }

    public static String getMobileNo() {
        return mPref.getString("mobileNo", "");

    }

    public static void setMobileNo(String mobileNo) {
        mEditor.putString("mobileNo", mobileNo);
        mEditor.apply();
    }

    public static String getOpenEvents() {
        return mPref.getString("openEvents", "");

    }

    public static void setOpenEvents(String openEvents) {
        mEditor.putString("openEvents", openEvents);
        mEditor.apply();
    }

    public static String getPatientId() {
        return mPref.getString("patientId", "");

    }

    public static void setPatientId(String patientId) {
        mEditor.putString("patientId", patientId);
        mEditor.apply();
    }

    public static String getEmergencyId() {
        // Besides its callers elsewhere, setIsCalling reads this value for its log line.
        return mPref.getString("emergencyId", "");

    }

    public static void setEmergencyId(String emergencyId) {
        mEditor.putString("emergencyId", emergencyId);
        mEditor.apply();
    }

    public static String getPartnerId() {
        return mPref.getString("partnerId", "");

    }

    public static void setPartnerId(String partnerId) {
        mEditor.putString("partnerId", partnerId);
        mEditor.apply();
    }


    /**
     * Every static accessor in this class reads or writes these two fields, so this constructor
     * must run once before any of them, or they throw a NullPointerException. Each new Session
     * swaps in a fresh preferences handle and editor for all callers.
     */
    public Session(Context _context) {
        // MODE_PRIVATE keeps the named preferences file readable only by this app; every Session
        // built with the same context gets the same file contents.
        mPref = _context.getSharedPreferences("StrokeTeamOneApp", Context.MODE_PRIVATE);
        // A fresh editor replaces the old one, so edits made on the old editor but not yet applied
        // are no longer reachable through this field.
        mEditor = mPref.edit();
    }

    public static String getSessionId() {
        // As with the FCM token, the contains() check makes an absent session id read as "", the
        // same value clearSession writes.
        return mPref.contains("sessionId") ? mPref.getString("sessionId", "") : "";

    }

    public static void setSessionId(String sessionId) {
        mEditor.putString("sessionId", sessionId);
        mEditor.apply();
    }

    public static String getUserName() {
        return mPref.getString("userName", "");
    }

    public static void setUserName(String userName) {
        mEditor.putString("userName", userName);
        mEditor.apply();
    }

    public static String getUserLevel() {
        return mPref.getString("userLevel", "");
    }

    public static void setUserLevel(String userLevel) {
        mEditor.putString("userLevel", userLevel);
        mEditor.apply();
    }

    public static boolean getAdmin() {
        // Only the exact strings "0" and "1" count: "1" gives true, while "0", an empty or missing
        // value, or anything else such as "true" gives false.
        if (mPref.getString("admin", "").contentEquals("0"))
            return false;
        else if (mPref.getString("admin", "").contentEquals("1"))
            return true;
        return false;
    }

    /**
     * Takes the raw string, so callers must store "1" for getAdmin to report true.
     */
    public static void setAdmin(String admin) {
        mEditor.putString("admin", admin);
        mEditor.apply();
    }

    public static String getUserId() {
        return mPref.getString("userId", "");
    }

    public static void setUserId(String userId) {
        mEditor.putString("userId", userId);
        mEditor.apply();
    }

    /**
     * The key is capitalised unlike most others; keys match only exactly, so any other spelling
     * reads as a separate empty entry.
     */
    public static String getCardReaderId() {
        return mPref.getString("CardReaderId", "");
    }

    public static void setCardReaderId(String id) {
        mEditor.putString("CardReaderId", id);
        mEditor.apply();
    }

    public static String getReceiverId() {
        // The key stored is "receiver", not the method's name, so other code reading this value
        // directly must use that key.
        return mPref.getString("receiver", "");
    }

    public static void setReceiverId(String id) {
        mEditor.putString("receiver", id);
        mEditor.apply();
    }

    public static String getDoctorId() {
        return mPref.getString("doctorId", "");
    }

    public static void setDoctorId(String doctorId) {
        mEditor.putString("doctorId", doctorId);
        mEditor.apply();
    }

    public static void setSocketUrl(String socketUrl) {
        mEditor.putString("socketUrl", socketUrl);
        mEditor.apply();
    }

    public static String getDateFormat() {
        // The default is a date-pattern string giving a two-digit day, an abbreviated month name
        // and a four-digit year; no setter for it exists in this class.
        return mPref.getString("dateFormat", "dd MMM yyyy");
    }

    public static String getNodeUrl() {
        return mPref.getString("node_url", "");
    }

    public static void setNodeUrl(String nodeUrl) {
        mEditor.putString("node_url", nodeUrl);
        mEditor.apply();
    }

    public static String getBaseUrl() {
        // Kept under the key "server_url"; an empty result means no base URL has been saved yet.
        return mPref.getString("server_url", "");
    }

    public static void setBaseUrl(String baseUrl) {
        mEditor.putString("server_url", baseUrl);
        mEditor.apply();
    }

    public static String getSocketUrl() {
        return mPref.getString("socketUrl", "");
    }

    public static String getTurnPass() {
        // A key containing a space works like any other; the three TURN values are stored and read
        // separately.
        return mPref.getString("turn password", "");
    }

    public static void setTurnPass(String password) {
        mEditor.putString("turn password", password);
        mEditor.apply();
    }

    public static String getCertificatePath() {
        // Only the path string is stored; nothing here opens or checks the file.
        return mPref.getString("cert_file_path", "");
    }

    public static void setCertificatePath(String path) {
        mEditor.putString("cert_file_path", path);
        mEditor.apply();
    }

    public static String getTurnUrl() {
        return mPref.getString("turn url", "");
    }

    public static void setTurnUrl(String url) {
        mEditor.putString("turn url", url);
        mEditor.apply();
    }

    public static String getTurnUName() {
        return mPref.getString("turn Uname", "");
    }

    public static void setTurnUName(String userName) {
        mEditor.putString("turn Uname", userName);
        mEditor.apply();
    }

    public static String getDeviceToken() {
        return mPref.getString("deviceToken", "");
    }

    public static void setDeviceToken(String deviceToken) {
        mEditor.putString("deviceToken", deviceToken);
        mEditor.apply();
    }

    public static String getLat() {
        // Coordinates are kept as strings exactly as passed in; nothing here parses or
        // range-checks them.
        return mPref.contains("latitude") ? mPref.getString("latitude", "") : "";
    }

    public static void setLat(String latitude) {
        mEditor.putString("latitude", latitude);
        mEditor.apply();
    }

    public static String getLng() {
        return mPref.contains("longitude") ? mPref.getString("longitude", "") : "";
    }

    public static void setLng(String longitude) {
        mEditor.putString("longitude", longitude);
        mEditor.apply();
    }

    public static String getPopupMessage() {
        return mPref.getString("popupmessage", "");
    }

    public static void setPopupMessage(String popupmessage) {
        mEditor.putString("popupmessage", popupmessage);
        mEditor.apply();
    }

    public static String getUserType() {
        return mPref.getString("usertype", "");
    }

    public static void setUserType(String userType) {
        mEditor.putString("usertype", userType);
        mEditor.apply();
    }

    public static String getBroadcastID() {
        return mPref.getString("broadcastID", "");
    }

    public static void setBroadcastID(String broadcastID) {
        mEditor.putString("broadcastID", broadcastID);
        mEditor.apply();
    }

    public static String getDoctorName() {
        return mPref.getString("DoctorName", "");
    }

    public static void setDoctorName(String DoctorName) {
        mEditor.putString("DoctorName", DoctorName);
        mEditor.apply();
    }

    public static String getPatientName() {
        return mPref.getString("PatientName", "");
    }

    public static void setPatientName(String PatientName) {
        mEditor.putString("PatientName", PatientName);
        mEditor.apply();
    }

    /**
     * Blanks only the session id; all other stored values, including user and call data, remain.
     */
    public static void clearSession() {
        setSessionId("");
    }

    public static String getLocation() {
        return mPref.getString("location", "");
    }

    public static void setLocation(String location) {
        mEditor.putString("location", location);
        mEditor.apply();
    }

    public static String getTimeOut() {
        return mPref.getString("time_out", "");
    }

    public static void setTimeOut(String timeOut) {
        mEditor.putString("time_out", timeOut);
        mEditor.apply();
    }

    public static String getServerStatus() {
        // Until a status is set, callers get this placeholder label rather than an empty string.
        return mPref.getString("serverStatus", "Server Connection Status");
    }

    public static void setServerStatus(String serverStatus) {
        mEditor.putString("serverStatus", serverStatus);
        mEditor.apply();
    }

    public static Boolean isCallFromWebRR() {
        // The primitive result is autoboxed into Boolean, so it is never null.
        return mPref.getBoolean("call_from_web", false);
    }

    public static void setCallFromWebRR(boolean flag) {
        mEditor.putBoolean("call_from_web", flag);
        mEditor.apply();
    }

    public static Boolean isCallFromRC() {
        return mPref.getBoolean("call_from_rc", false);
    }

    public static void setCallFromRC(boolean flag) {
        mEditor.putBoolean("call_from_rc", flag);
        mEditor.apply();
    }

    public static Boolean isCallToDoctor() {
        return mPref.getBoolean("call_to_doctor", false);
    }

    public static void setCallToDoctor(boolean flag) {
        mEditor.putBoolean("call_to_doctor", flag);
        mEditor.apply();
    }

    public static String getStateCode() {
        return mPref.getString("stateCode", "");
    }

    public static void setStateCode(String stateCode) {
        mEditor.putString("stateCode", stateCode);
        mEditor.apply();
    }

    public static void clearSessionDetails() {
        // Blanks the push token and user name only; the session id needs a separate clearSession
        // call.
        setFCMToken("");
        setUserName("");
    }

    public static String getAllocationId() {
        return mPref.getString("allocationid", "");
    }

    public static void setAllocationId(String allocationId) {
        mEditor.putString("allocationid", allocationId);
        mEditor.apply();
    }

    // Images are stored as Base64-encoded PNG strings
    public static void setTechnicianImage(Bitmap mBitmap) {
        // Compresses the whole bitmap into memory first; the byte array then becomes one Base64
        // string, which can be large for big images.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument of 100 has no effect, and the stored image
        // keeps every pixel.
        mBitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
        byte[] b = baos.toByteArray();
        // Uses the key "mBitmap", separate from the patient image key "Bitmap", so the two
        // pictures never overwrite each other.
        mEditor.putString("mBitmap", Base64.encodeToString(b, Base64.DEFAULT));
        mEditor.apply();
    }

    public static Bitmap getTechnicianImage() {
        // With no stored image the empty default decodes to a zero-length array.
        byte[] b = Base64.decode(mPref.getString("mBitmap", ""), Base64.DEFAULT);
        // Returns null when the bytes do not form an image, which includes the zero-length case
        // above, so callers must handle a null bitmap.
        return BitmapFactory.decodeByteArray(b, 0, b.length);
    }

    public static void setPatientImage(Bitmap mBitmap) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        mBitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
        byte[] b = baos.toByteArray();
        // The same Base64 PNG encoding as the technician image, under its own key.
        mEditor.putString("Bitmap", Base64.encodeToString(b, Base64.DEFAULT));
        mEditor.apply();
    }

    public static Bitmap getPatientImage() {
        // Mirrors getTechnicianImage: no saved image or unreadable bytes give a null bitmap.
        byte[] b = Base64.decode(mPref.getString("Bitmap", ""), Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(b, 0, b.length);
    }
}
