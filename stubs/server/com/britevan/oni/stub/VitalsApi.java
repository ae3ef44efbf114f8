// Part of the stand-in server (see StubServer): patient search for the vitals upload, the vitals saved per patient
// (saveVitalsNew) and the ECG list of a patient. Patients and ECGs come from data/vitals.json.
package com.britevan.oni.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Locale;
import java.util.Map;

class VitalsApi {
    static void register(StubServer server) {
        // searchpatientlist: patients whose name (spaces left out) or MRN contains the text, a page of `limit`.
        server.on("searchpatientlist", request -> {
            String name = request.get("patient_name").toLowerCase(Locale.ROOT);
            String mrn = request.get("mrn").toLowerCase(Locale.ROOT);
            int limit = Integer.parseInt(request.get("limit"));
            int skip = Integer.parseInt(request.get("page_number")) * limit;
            JsonArray found = new JsonArray();
            int total = 0;
            for (JsonElement element : server.data().getAsJsonArray("vitals_patients")) {
                JsonObject patient = element.getAsJsonObject();
                String fullName = (patient.get("patient_name").getAsString() + patient.get("last_name").getAsString())
                        .replace(" ", "").toLowerCase(Locale.ROOT);
                if (fullName.contains(name) || patient.get("mrn").getAsString().toLowerCase(Locale.ROOT).contains(mrn)) {
                    if (total >= skip && found.size() < limit) {
                        found.add(patient);
                    }
                    total++;
                }
            }
            JsonObject reply = new JsonObject();
            reply.add("patients", found);
            reply.addProperty("total_count", String.valueOf(total));
            return StubServer.ok("", reply);
        });
        // saveVitalsNew: each vital of vital_details ({"pulse":{"value":..,"time":..},..}) kept for the patient.
        server.on("saveVitalsNew", request -> {
            String patientId = request.get("patient_id");
            if (patient(server, patientId) == null) {
                return StubServer.fail("Patient not found");
            }
            JsonObject details = JsonParser.parseString(request.get("vital_details")).getAsJsonObject();
            if (details.size() == 0) {
                return StubServer.fail("No vitals to save");
            }
            JsonObject saved = server.data().getAsJsonObject("vitals_saved");
            if (!saved.has(patientId)) {
                saved.add(patientId, new JsonArray());
            }
            for (Map.Entry<String, JsonElement> vital : details.entrySet()) {
                JsonObject entry = vital.getValue().getAsJsonObject().deepCopy();
                entry.addProperty("vital", vital.getKey());
                entry.addProperty("added_by", request.get("user_id"));
                saved.getAsJsonArray(patientId).add(entry);
            }
            return StubServer.ok("Vitals saved", null);
        });
        // fetchEcgLists: the message is the number of ECG readings the patient has.
        server.on("fetchEcgLists", request -> {
            String patientId = request.get("patient_id");
            if (patient(server, patientId) == null) {
                return StubServer.fail("Patient not found");
            }
            JsonObject ecg = server.data().getAsJsonObject("vitals_ecg");
            if (!ecg.has(patientId)) {
                return StubServer.fail("No ECG belt is assigned to this patient");
            }
            JsonArray list = ecg.getAsJsonArray(patientId);
            return StubServer.ok(String.valueOf(list.size()), list);
        });
    }

    private static JsonObject patient(StubServer server, String id) {
        for (JsonElement element : server.data().getAsJsonArray("vitals_patients")) {
            if (element.getAsJsonObject().get("id").getAsString().equals(id)) {
                return element.getAsJsonObject();
            }
        }
        return null;
    }
}
