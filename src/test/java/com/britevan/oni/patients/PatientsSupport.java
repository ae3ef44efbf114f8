package com.britevan.oni.patients;

import android.view.View;
import android.view.ViewGroup;

import com.britevan.oni.Sessions.Session;
import com.britevan.oni.app.TiaPerpheralApp;
import com.britevan.oni.models.Appointment;
import com.britevan.oni.retrofit.DataManager;
import com.britevan.oni.stub.StubServer;
import com.google.gson.Gson;
import com.google.gson.JsonElement;

import static com.britevan.oni.TestSupport.waitFor;

/** Steps shared by the patient-screen tests: the logged-in technician and the appointment picked. */
final class PatientsSupport {
    private PatientsSupport() {
    }

    /** Technician 101 (stubs/server/data/login.json) logged in, as login leaves the session. */
    static void loggedIn() {
        Session.setBaseUrl(StubServer.BASE_URL);
        DataManager.getDataManager().setUrl(StubServer.BASE_URL);
        Session.setUserId("101");
        Session.setSessionId("S-0101-0001");
        Session.setUserName("Somchai Jaidee");
    }

    /** The server's appointment, taken as a tap on its row in the appointment list takes it. */
    static Appointment pick(StubServer server, String allocationId) {
        for (JsonElement element : server.data().getAsJsonArray("patient_appointments")) {
            if (element.getAsJsonObject().get("allocation_id").getAsString().equals(allocationId)) {
                Appointment appointment = new Gson().fromJson(element, Appointment.class);
                TiaPerpheralApp.getInstance().setAppointment(appointment);
                Session.setPatientId(appointment.getPatientId());
                Session.setAllocationId(appointment.getAllocation_id());
                return appointment;
            }
        }
        throw new AssertionError("no appointment " + allocationId);
    }

    /** The last request the server received on that path, or null. */
    static StubServer.Request last(StubServer server, String path) {
        synchronized (server) {
            for (int i = server.received.size() - 1; i >= 0; i--) {
                if (server.received.get(i).path.equals(path)) {
                    return server.received.get(i);
                }
            }
        }
        return null;
    }

    /** Waits for the next request on the path after the ones already received. */
    static StubServer.Request await(StubServer server, String path, int before) {
        waitFor(() -> count(server, path) > before);
        return last(server, path);
    }

    static int count(StubServer server, String path) {
        synchronized (server) {
            return (int) server.received.stream().filter(request -> request.path.equals(path)).count();
        }
    }

    /** Lays the views out at the screen's size, as the next frame would. */
    static ViewGroup laidOut(ViewGroup views) {
        int width = views.getResources().getDisplayMetrics().widthPixels;
        int height = views.getResources().getDisplayMetrics().heightPixels;
        views.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        views.layout(0, 0, width, height);
        return views;
    }
}
