// Part of the stand-in server (see StubServer): new-patient registration, by form (manual) or by booking (card, QR).
// Data: stubs/server/data/registration.json (registration_doctors, registration_form); each booking is stored
// in patients.json's patient_appointments, which followup_patientlist (PatientsApi) lists.
package com.britevan.oni.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

class RegistrationApi {

    static void register(StubServer server) {
        // fetchDoctorsList: the doctors a patient can be booked with.
        server.on("fetchDoctorsList", request -> {
            JsonObject reply = new JsonObject();
            reply.add("doctors", server.data().getAsJsonArray("registration_doctors"));
            return StubServer.ok("", reply);
        });

        // patientRegistrationForm: the form's questions; the doctor question offers the doctors' names.
        server.on("patientRegistrationForm", request -> {
            JsonArray form = server.data().getAsJsonArray("registration_form").deepCopy();
            for (JsonElement element : form) {
                if (element.getAsJsonObject().get("id").getAsString().equals("doctor")) {
                    JsonArray names = new JsonArray();
                    for (JsonElement doctor : server.data().getAsJsonArray("registration_doctors")) {
                        names.add(doctor.getAsJsonObject().get("name"));
                    }
                    element.getAsJsonObject().add("options", names);
                }
            }
            JsonObject reply = new JsonObject();
            reply.add("form", form);
            return StubServer.ok("", reply);
        });

        // registerPatientWithForm: form_details = [{"id", "answer"}]; every required question must be answered.
        server.on("registerPatientWithForm", request -> {
            JsonObject answers = new JsonObject();
            for (JsonElement element : JsonParser.parseString(request.get("form_details")).getAsJsonArray()) {
                answers.add(element.getAsJsonObject().get("id").getAsString(), element.getAsJsonObject().get("answer"));
            }
            for (JsonElement element : server.data().getAsJsonArray("registration_form")) {
                JsonObject question = element.getAsJsonObject();
                if (question.has("required") && !answers.has(question.get("id").getAsString())) {
                    return StubServer.fail("Please answer: " + question.get("question").getAsString());
                }
            }
            JsonObject doctor = find(server, "name", answers.get("doctor").getAsString());
            answers.add("doctor_id", doctor == null ? null : doctor.get("doctor_id"));
            answers.addProperty("latitude", request.get("latitude"));
            answers.addProperty("longitude", request.get("longitude"));
            return book(server, request.get("user_id"), answers);
        });

        // CreateBooking: patient_details = JSON of the patient (from the card or QR code) and the chosen doctor_id.
        server.on("CreateBooking", request -> {
            JsonObject details = JsonParser.parseString(request.get("patient_details")).getAsJsonObject();
            return book(server, request.get("user_id"), details);
        });
    }

    /** Books the patient (known by ID number, else new) with the doctor for the technician, now. */
    private static JsonObject book(StubServer server, String technicianId, JsonObject details) {
        if (text(details, "first_name").isEmpty()) {
            return StubServer.fail("The patient's name is missing");
        }
        if (find(server, "doctor_id", text(details, "doctor_id")) == null) {
            return StubServer.fail("Unknown doctor");
        }
        JsonArray appointments = server.data().getAsJsonArray("patient_appointments");
        String cardNo = text(details, "identification_number");
        String patientId = null;
        int last = 0;
        for (JsonElement element : appointments) {
            JsonObject stored = element.getAsJsonObject();
            if (!cardNo.isEmpty() && cardNo.equals(stored.get("patient_card_no").getAsString())) {
                patientId = stored.get("patient_id").getAsString();
            }
            last = Math.max(last, Integer.parseInt(stored.get("patient_id").getAsString().substring(1)));
        }
        JsonObject appointment = new JsonObject();
        appointment.addProperty("technician_id", technicianId);
        appointment.addProperty("allocation_id", "A" + (2001 + appointments.size()));
        appointment.addProperty("patient_id", patientId == null ? "P" + (last + 1) : patientId);
        appointment.addProperty("patient_name", (text(details, "salutation") + " " + text(details, "first_name") + " "
                + text(details, "last_name")).trim().replaceAll(" +", " "));
        appointment.addProperty("patient_card_no", cardNo);
        appointment.addProperty("uid", cardNo);
        appointment.addProperty("followupdates", LocalDateTime.now(ZoneOffset.UTC).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
        appointment.addProperty("sex", text(details, "gender"));
        appointment.addProperty("dob", text(details, "dob"));
        appointment.addProperty("address", text(details, "address"));
        appointment.addProperty("doctor_id", text(details, "doctor_id"));
        appointments.add(appointment);
        return StubServer.ok(patientId == null ? "Patient registered" : "Patient already registered; booked", appointment);
    }

    private static JsonObject find(StubServer server, String key, String value) {
        for (JsonElement element : server.data().getAsJsonArray("registration_doctors")) {
            if (element.getAsJsonObject().get(key).getAsString().equals(value)) {
                return element.getAsJsonObject();
            }
        }
        return null;
    }

    private static String text(JsonObject details, String key) {
        return details.has(key) && !details.get(key).isJsonNull() ? details.get(key).getAsString().trim() : "";
    }
}
