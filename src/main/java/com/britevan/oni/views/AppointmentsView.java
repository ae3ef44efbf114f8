/*
 * Callback contract through which appointment loading reports either a fetched list or an error
 * message.
 */
package com.britevan.oni.views;

import com.britevan.oni.models.Appointment;

import java.util.ArrayList;

public interface AppointmentsView {

    void onFetchAppointmentList(ArrayList<Appointment> appointments);
    void onError(String message);
}
