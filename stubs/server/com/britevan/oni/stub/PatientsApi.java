// Part of the stand-in server (see StubServer): a technician's appointments, the card check of a patient, the
// patient's notes, uploaded records and marked (pain-scale) images.
// Data: stubs/server/data/patients.json (patient_appointments, patient_registrations, patient_notes by allocation,
// patient_records and patient_marked_images by patient id).
package com.britevan.oni.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;

class PatientsApi {
    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final String[] INFO_TYPES = {"more_info", "food_info", "diseases_info"};

    static void register(StubServer server) {
        // followup_patientlist: the technician's appointments on the date (yyyy-M-d, padded or not); all without a date.
        server.on("followup_patientlist", request -> {
            LocalDate day = null;
            if (!request.get("date").isEmpty()) {
                try {
                    day = LocalDate.parse(request.get("date"), DateTimeFormatter.ofPattern("yyyy-M-d"));
                } catch (DateTimeParseException e) {
                    return StubServer.fail("Invalid date");
                }
            }
            JsonArray list = new JsonArray();
            for (JsonElement element : server.data().getAsJsonArray("patient_appointments")) {
                JsonObject appointment = element.getAsJsonObject();
                if (appointment.get("technician_id").getAsString().equals(request.get("technician_id"))
                        && (day == null || LocalDateTime.parse(appointment.get("followupdates").getAsString(), STAMP).toLocalDate().equals(day))) {
                    list.add(appointment);
                }
            }
            JsonObject reply = new JsonObject();
            reply.add("appointments", list);
            return StubServer.ok("", reply);
        });

        // patientRegistration: the ID number read from the card must be the appointment's patient's; the photo is kept.
        server.on("patientRegistration", request -> {
            JsonObject appointment = appointment(server, request.get("allocation_id"));
            if (appointment == null) {
                return StubServer.fail("Unknown appointment");
            }
            if (!appointment.get("patient_card_no").getAsString().equals(request.get("identification_number"))) {
                return StubServer.fail("The ID card does not belong to this patient");
            }
            if (request.files.isEmpty()) {
                return StubServer.fail("The photo from the ID card is missing");
            }
            JsonArray registrations = server.data().getAsJsonArray("patient_registrations");
            boolean already = false;
            for (JsonElement element : registrations) {
                already |= element.getAsJsonObject().get("allocation_id").equals(appointment.get("allocation_id"));
            }
            JsonObject registration = new JsonObject();
            registration.add("allocation_id", appointment.get("allocation_id"));
            registration.add("patient_id", appointment.get("patient_id"));
            registration.addProperty("user_id", request.get("user_id"));
            registration.addProperty("identification_number", request.get("identification_number"));
            registration.addProperty("latitude", request.get("latitude"));
            registration.addProperty("longitude", request.get("longitude"));
            registration.addProperty("photo", server.keep(request.files.get(0)));
            registrations.add(registration);
            JsonObject reply = new JsonObject();
            reply.addProperty("already_registered", already ? "1" : "0");
            reply.add("patient_id", appointment.get("patient_id"));
            return StubServer.ok("Patient verified", reply);
        });

        // fetchPatientInatkeinfo: the three notes held for the allocation; a note never saved is left out.
        server.on("fetchPatientInatkeinfo", request -> {
            if (appointment(server, request.get("allocation_id")) == null) {
                return StubServer.fail("Unknown appointment");
            }
            JsonObject notes = server.data().getAsJsonObject("patient_notes").getAsJsonObject(request.get("allocation_id"));
            JsonObject reply = new JsonObject();
            for (String type : INFO_TYPES) {
                if (notes != null && notes.has(type)) {
                    JsonObject info = new JsonObject();
                    info.addProperty("allocation_id", request.get("allocation_id"));
                    info.addProperty("info_type", type);
                    info.add("info", notes.get(type));
                    reply.add(type, info);
                }
            }
            return StubServer.ok("", reply);
        });

        // saveFoodandDiseasesmMoreinfo: stores one note (by info_type) of the allocation.
        server.on("saveFoodandDiseasesmMoreinfo", request -> {
            String allocationId = request.get("allocation_id");
            if (appointment(server, allocationId) == null) {
                return StubServer.fail("Unknown appointment");
            }
            if (!java.util.Arrays.asList(INFO_TYPES).contains(request.get("info_type"))) {
                return StubServer.fail("Unknown info type");
            }
            JsonObject all = server.data().getAsJsonObject("patient_notes");
            if (!all.has(allocationId)) {
                all.add(allocationId, new JsonObject());
            }
            all.getAsJsonObject(allocationId).addProperty(request.get("info_type"), request.get("text_info"));
            return StubServer.ok("Saved successfully", null);
        });

        // uploadHistory: the records uploaded for the patient, oldest first.
        server.on("uploadHistory", request -> {
            JsonObject reply = new JsonObject();
            reply.add("records", list(server, "patient_records", request.get("patient_id")));
            return StubServer.ok("", reply);
        });

        // uploadrecords: keeps each file_upload[] file as a new record of the patient ("add", or no type), or
        // replaces the file and description of record upload_id ("update").
        server.on("uploadrecords", request -> {
            if (request.get("patient_id").isEmpty()) {
                return StubServer.fail("Patient is missing");
            }
            JsonArray records = list(server, "patient_records", request.get("patient_id"));
            if (request.get("type").equals("update")) {
                for (JsonElement element : records) {
                    JsonObject record = element.getAsJsonObject();
                    if (record.get("upload_id").getAsString().equals(request.get("upload_id"))) {
                        if (!request.files.isEmpty()) {
                            record.addProperty("record_url", server.keep(request.files.get(0)));
                        }
                        record.addProperty("description", request.get("description"));
                        return StubServer.ok("Updated successfully", null);
                    }
                }
                return StubServer.fail("Unknown upload");
            }
            if (request.files.isEmpty()) {
                return StubServer.fail("No file received");
            }
            for (StubServer.Upload upload : request.files) {
                JsonObject record = new JsonObject();
                record.addProperty("upload_id", "U" + System.nanoTime());
                record.addProperty("record_url", server.keep(upload));
                record.addProperty("upload_date", now());
                record.addProperty("title", request.get("title"));
                record.addProperty("description", request.get("description"));
                record.addProperty("document_type", request.get("document_type"));
                records.add(record);
            }
            return StubServer.ok("Uploaded successfully", null);
        });

        // saveMarkedImages: keeps each files[] image as a marked image of the patient.
        server.on("saveMarkedImages", request -> {
            if (request.get("patient_id").isEmpty()) {
                return StubServer.fail("Patient is missing");
            }
            if (request.files.isEmpty()) {
                return StubServer.fail("No image received");
            }
            JsonArray images = list(server, "patient_marked_images", request.get("patient_id"));
            for (StubServer.Upload upload : request.files) {
                JsonObject image = new JsonObject();
                image.addProperty("file_path", server.keep(upload));
                image.addProperty("date", now());
                image.addProperty("user_id", request.get("user_id"));
                images.add(image);
            }
            return StubServer.ok("Marked images saved", null);
        });

        // fetchMarkedImages: the patient's marked images, newest first.
        server.on("fetchMarkedImages", request -> {
            JsonArray images = list(server, "patient_marked_images", request.get("patient_id"));
            JsonArray newestFirst = new JsonArray();
            for (int i = images.size() - 1; i >= 0; i--) {
                newestFirst.add(images.get(i));
            }
            JsonObject reply = new JsonObject();
            reply.add("images", newestFirst);
            return StubServer.ok("", reply);
        });
    }

    private static JsonObject appointment(StubServer server, String allocationId) {
        for (JsonElement element : server.data().getAsJsonArray("patient_appointments")) {
            if (element.getAsJsonObject().get("allocation_id").getAsString().equals(allocationId)) {
                return element.getAsJsonObject();
            }
        }
        return null;
    }

    /** The patient's list under the given top-level key, made empty when there is none yet. */
    private static JsonArray list(StubServer server, String key, String patientId) {
        JsonObject byPatient = server.data().getAsJsonObject(key);
        if (!byPatient.has(patientId)) {
            byPatient.add(patientId, new JsonArray());
        }
        return byPatient.getAsJsonArray(patientId);
    }

    /** Stored times are UTC, as the app reads them. */
    private static String now() {
        return LocalDateTime.now(ZoneOffset.UTC).format(STAMP);
    }
}
