/*
 * Requests the appointment list for the session's user id through DataManager and hands either the
 * appointments or the error message to the view. The request map holds that id as technician_id
 * plus an optional date.
 */
package com.britevan.oni.presenters;

import android.text.TextUtils;

import com.britevan.oni.Sessions.Session;
import com.britevan.oni.models.Appointment;
import com.britevan.oni.retrofit.DataManager;
import com.britevan.oni.retrofit.RetrofitCallback;
import com.britevan.oni.views.AppointmentsView;

import java.util.HashMap;

public class AppointmentListPresenter {

    private AppointmentsView view;

    public AppointmentListPresenter (AppointmentsView view) {
        this.view = view;
    }


    public void fetchAppointmentsList(String currentDate) {

        DataManager.getDataManager().fetchAppointmentList(appointmentParams(currentDate), new RetrofitCallback<Appointment>() {
            @Override
            public void onSuccess(Appointment response) {
                view.onFetchAppointmentList(response.getAppointments());

            }

            @Override
            public void onError(String errorMessage) {
                view.onError(errorMessage);
            }
        });
    }


    private HashMap<String, String> appointmentParams(String currentDate) {
        HashMap<String, String> params = new HashMap<>();
        params.put("technician_id", Session.getUserId());
        // A null or empty date leaves the key out entirely, so the request then carries only
        // technician_id.
        if (!TextUtils.isEmpty(currentDate)) {
            params.put("date", currentDate);
        }
        return params;
    }
}
