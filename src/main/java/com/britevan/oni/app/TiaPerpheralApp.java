/*
 * Holds process-wide state for the app: onCreate records the singleton and context, creates the
 * Session, allocates the patient and contact lists, and resets all call flags in Session to false.
 * Other code reads and writes the current call event, doctor call request, appointment and cached
 * lists through the getters and setters here. The list getters return copies, so callers see a
 * snapshot rather than the live list. setSocketConnection is separate from onCreate, so the socket
 * service only starts when something calls it.
 */
package com.britevan.oni.app;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import com.britevan.oni.Services.SocketService;
import com.britevan.oni.Sessions.Session;
import com.britevan.oni.models.Appointment;
import com.britevan.oni.models.CallEvent;
import com.britevan.oni.models.Contact;
import com.britevan.oni.models.DoctorCall;
import com.britevan.oni.models.Patient;

import java.util.ArrayList;

public class TiaPerpheralApp extends Application{
    /**
     * Set only in onCreate, so getInstance returns null until the Application has been created.
     */
    private static TiaPerpheralApp sInstance;

    public static Activity currentActivity;
    public static Context appContext;
    public static Handler handler = new Handler();
    public static Intent intentService;
    public static int TIME = 0;

    public CallEvent callEvent;
    public DoctorCall doctorCall;

    public static Appointment appointment;

    public static Appointment getAppointment() {
        return appointment;
    }

    /**
     * Writes the static field through an instance, so every caller of getAppointment sees the last
     * value set here, whichever instance set it.
     */
    public void setAppointment(Appointment appointment) {
        this.appointment = appointment;
    }

    public static Context getAppContext() {
        return appContext;
    }

    public static TiaPerpheralApp getInstance() {
        return TiaPerpheralApp.sInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Overwritten with getApplicationContext() inside initializeInstance, which runs just
        // below.
        appContext = this;

        sInstance = this;
        // Must run before any list method is used, because the four lists stay null until it
        // allocates them.
        sInstance.initializeInstance();

        Log.d("peripheralssocket", "StrokeTeamApp : onCreate...");
        // Each process start clears the call flags, so no call state carries over from an earlier
        // run.
        Session.setIsCalling(false);
        Session.setIsNormalCallFromWeb(false);
        Session.setIsCallForwarding(false);
        Session.setCallFromWebRR(false);
        Session.setCallFromRC(false);
        Session.setCallToDoctor(false);
    }

    public void setSocketConnection() {
        // Start up the SocketService
        intentService = new Intent(getApplicationContext(), SocketService.class);
        // The intent is kept in the static intentService, so other code can refer to the same
        // service intent.
        startService(intentService);
    }

    public void initializeInstance() {
        appContext = getApplicationContext();

        new Session(appContext);

        patientArrayList = new ArrayList<>();
        patientSearchResultArrayList = new ArrayList<>();
        contactArrayList = new ArrayList<>();
        contactGroupArrayList = new ArrayList<>();
    }

    public void clearContactList() {
        this.contactArrayList = new ArrayList<>();
    }

    public void insertToContactList(ArrayList<Contact> contactArrayList) {
        this.contactArrayList.addAll(contactArrayList);
    }

    public ArrayList<Contact> getContactList() {
        // ArrayList.clone is shallow: adding to or removing from the result leaves the cached list
        // unchanged, but the Contact objects are shared.
        return (ArrayList<Contact>) this.contactArrayList.clone();
    }

    //Group
    public void clearContactCategoryList() {
        this.contactGroupArrayList = new ArrayList<>();
    }

    /**
     * Appends without clearing, wrapping the input between an "ALL" entry (empty group id) and a
     * "SCHEDULED" entry; three groups give five entries, and a second call without
     * clearContactCategoryList adds both wrappers again.
     */
    public void insertToContactCategoryList(ArrayList<Contact> contactGroupArrayList) {
        Contact contactGroup = new Contact();
        contactGroup.setGroupId("");
        contactGroup.setGroupName("ALL");

        this.contactGroupArrayList.add(contactGroup);
        this.contactGroupArrayList.addAll(contactGroupArrayList);

        Contact myContactGroup = new Contact();
        myContactGroup.setGroupId("scheduled");
        myContactGroup.setGroupName("SCHEDULED");

        this.contactGroupArrayList.add(myContactGroup);
    }

    public ArrayList<Contact> getContactCategoryList() {
        return (ArrayList<Contact>) this.contactGroupArrayList.clone();
    }

    public CallEvent getCallEvent() {
        return callEvent;
    }

    public void setCallEvent(CallEvent callEvent) {
        this.callEvent = callEvent;
    }

    public void insertToPatientList(ArrayList<Patient> patientArrayList) {
        this.patientArrayList.addAll(patientArrayList);
    }

    public ArrayList<Patient> getPatientList() {
        return (ArrayList<Patient>) this.patientArrayList.clone();
    }

    public void clearSearchPatientList() {
        this.patientSearchResultArrayList = new ArrayList<>();
    }

    public void insertToSearchPatientList(ArrayList<Patient> patientSearchResultArrayList) {
        // Unlike insertToPatientList, this replaces the contents, so the search list holds only
        // the latest results.
        this.patientSearchResultArrayList.clear();
        this.patientSearchResultArrayList.addAll(patientSearchResultArrayList);
    }

    public ArrayList<Patient> getPatientSearchList() {
        return (ArrayList<Patient>) this.patientSearchResultArrayList.clone();
    }

    public void setCallRequest(DoctorCall doctorCall) {
        this.doctorCall = doctorCall;
    }

    public DoctorCall getCallRequest() {
        return this.doctorCall;
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
    }
    /**
     * Null until initializeInstance runs, so inserting before onCreate would throw a
     * NullPointerException.
     */
    public ArrayList<Patient> patientArrayList;
    public ArrayList<Patient> patientSearchResultArrayList;
    public ArrayList<Contact> contactArrayList;
    public ArrayList<Contact> contactGroupArrayList;
}
