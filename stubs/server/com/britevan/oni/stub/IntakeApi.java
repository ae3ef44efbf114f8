// Part of the stand-in server (see StubServer): the intake form (family history, race, workers' compensation) and
// the current problems with their search. Questions and ICD codes come from data/intake.json; answers and problems
// saved are stored in the data.
package com.britevan.oni.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.util.Locale;

/**
 * Registers named handlers on the StubServer that read string request fields and change the shared
 * JSON from server.data() in place, creating a patient's answer section or an examination type's
 * problem list the first time it is asked for. Intake answers are kept per patient under a key
 * ("family:" plus the relationship, "race" or "workcomp"), and fetches return deep copies of the
 * questions with each matching stored answer attached. Saving checks every sent answer against the
 * question's id and options before it replaces the stored array, so one bad entry leaves the
 * earlier answers as they were. Problems are ICD ids stored as strings per examination type;
 * saveproblem skips duplicates and rejects the whole request on an unknown id before adding any.
 */
class IntakeApi {
    static void register(StubServer server) {
        server.on("getPatientRelationship", request -> {
            JsonObject families = server.data().getAsJsonObject("intake_family");
            String patientId = request.get("patient_id");
            JsonObject reply = new JsonObject();
            reply.add("family", families.has(patientId) ? families.get(patientId) : families.get("default"));
            return StubServer.ok("", reply);
        });
        server.on("getFamilymedicalHistory", request -> {
            if (request.get("relationship").isEmpty()) {
                return StubServer.fail("Relationship is required");
            }
            JsonObject reply = new JsonObject();
            reply.add("family_history", withAnswers(server, server.data().getAsJsonArray("intake_family_history_questions"),
                    request.get("patient_id"), "family:" + request.get("relationship")));
            return StubServer.ok("", reply);
        });
        server.on("familymedicalhistoryreg", request -> {
            if (request.get("relationship").isEmpty()) {
                return StubServer.fail("Relationship is required");
            }
            return save(server, server.data().getAsJsonArray("intake_family_history_questions"), request.get("patient_id"),
                    "family:" + request.get("relationship"), request.get("family_details"), "Family history saved");
        });
        server.on("fetchracefields", request -> {
            JsonArray questions = new JsonArray();
            questions.add(server.data().get("intake_race_question"));
            JsonObject reply = new JsonObject();
            reply.add("race_details", withAnswers(server, questions, request.get("patient_id"), "race").get(0));
            return StubServer.ok("", reply);
        });
        server.on("savePatientRaceInformation", request -> {
            JsonArray questions = new JsonArray();
            questions.add(server.data().get("intake_race_question"));
            return save(server, questions, request.get("patient_id"), "race", request.get("race_details"), "Race saved");
        });
        server.on("fetchworkerscompensationfields", request -> {
            JsonObject reply = new JsonObject();
            reply.add("workcompensation_details", withAnswers(server, server.data().getAsJsonArray("intake_workcomp_questions"),
                    request.get("patient_id"), "workcomp"));
            return StubServer.ok("", reply);
        });
        server.on("saveWorkersCompensation", request -> save(server, server.data().getAsJsonArray("intake_workcomp_questions"),
                request.get("patient_id"), "workcomp", request.get("workers_data"), "Workers' compensation saved"));

        server.on("fetchproblem", request -> {
            JsonArray list = new JsonArray();
            for (JsonElement id : problems(server, request.get("examin_type"))) {
                JsonObject code = code(server, id.getAsString());
                code.addProperty("status", false);
                code.addProperty("isSelected", true);
                list.add(code);
            }
            JsonObject reply = new JsonObject();
            reply.add("icd_list", list);
            return StubServer.ok("", reply);
        });
        server.on("searchcurrentproblem", request -> {
            String keyword = request.get("keyword").trim().toLowerCase(Locale.ROOT);
            if (keyword.isEmpty()) {
                return StubServer.fail("Please type a keyword to search");
            }
            JsonArray items = new JsonArray();
            for (JsonElement element : server.data().getAsJsonArray("intake_icd_codes")) {
                JsonObject code = element.getAsJsonObject();
                String text = (code.get("title").getAsString() + " " + code.get("code_icd10cm").getAsString() + " "
                        + code.get("sct_concept_id").getAsString() + " " + code.get("kndg_code").getAsString()).toLowerCase(Locale.ROOT);
                if (text.contains(keyword)) {
                    JsonObject item = code.deepCopy();
                    item.addProperty("status", true);
                    items.add(item);
                }
            }
            JsonObject reply = new JsonObject();
            reply.add("items", items);
            return StubServer.ok("", reply);
        });
        server.on("saveproblem", request -> {
            // The ids come as ArrayList.toString() text: "[101, 103]".
            JsonArray stored = problems(server, request.get("examin_type"));
            String ids = request.get("id").replace("[", "").replace("]", "");
            JsonArray added = new JsonArray();
            for (String id : ids.split(",")) {
                id = id.trim();
                if (id.isEmpty()) {
                    continue;
                }
                if (code(server, id) == null) {
                    return StubServer.fail("Unknown problem " + id);
                }
                if (!stored.contains(new JsonPrimitive(id)) && !added.contains(new JsonPrimitive(id))) {
                    added.add(id);
                }
            }
            if (stored.size() + added.size() == 0) {
                return StubServer.fail("No problems to save");
            }
            stored.addAll(added);
            return StubServer.ok("Problems saved", null);
        });
        server.on("deleteproblem", request -> {
            JsonArray stored = problems(server, request.get("examin_type"));
            if (!stored.remove(new JsonPrimitive(request.get("icd_id")))) {
                return StubServer.fail("Problem not found");
            }
            return StubServer.ok("Problem deleted", null);
        });
    }

    /** The problem ids stored for an examination type (created empty when there are none yet). */
    private static JsonArray problems(StubServer server, String examinType) {
        JsonObject all = server.data().getAsJsonObject("intake_problems");
        if (!all.has(examinType)) {
            all.add(examinType, new JsonArray());
        }
        return all.getAsJsonArray(examinType);
    }

    private static JsonObject code(StubServer server, String id) {
        for (JsonElement element : server.data().getAsJsonArray("intake_icd_codes")) {
            if (element.getAsJsonObject().get("id").getAsString().equals(id)) {
                return element.getAsJsonObject().deepCopy();
            }
        }
        return null;
    }

    private static JsonObject section(StubServer server, String patientId) {
        JsonObject answers = server.data().getAsJsonObject("intake_answers");
        if (!answers.has(patientId)) {
            answers.add(patientId, new JsonObject());
        }
        return answers.getAsJsonObject(patientId);
    }

    /** Copies of the questions, each with "answers": the values stored for it under that key. */
    private static JsonArray withAnswers(StubServer server, JsonArray questions, String patientId, String key) {
        JsonArray stored = section(server, patientId).has(key) ? section(server, patientId).getAsJsonArray(key) : new JsonArray();
        JsonArray result = new JsonArray();
        for (JsonElement element : questions) {
            JsonObject question = element.getAsJsonObject().deepCopy();
            JsonArray answers = new JsonArray();
            for (JsonElement answer : stored) {
                if (answer.getAsJsonObject().get("id").getAsString().equals(question.get("id").getAsString())) {
                    answers.add(answer.getAsJsonObject().get("answer"));
                }
            }
            question.add("answers", answers);
            result.add(question);
        }
        return result;
    }

    /** Replaces the answers stored under the key with the sent array of {"id", "answer"}, after checking each one. */
    private static JsonObject save(StubServer server, JsonArray questions, String patientId, String key, String sent, String message) {
        if (patientId.isEmpty()) {
            return StubServer.fail("Patient is required");
        }
        JsonArray answers;
        try {
            answers = JsonParser.parseString(sent).getAsJsonArray();
        } catch (RuntimeException e) {
            return StubServer.fail("Answers are not a JSON array");
        }
        for (JsonElement element : answers) {
            JsonObject answer = element.isJsonObject() ? element.getAsJsonObject() : null;
            JsonObject question = null;
            for (JsonElement q : questions) {
                if (answer != null && answer.has("id") && q.getAsJsonObject().get("id").getAsString().equals(answer.get("id").getAsString())) {
                    question = q.getAsJsonObject();
                }
            }
            if (question == null || !answer.has("answer")) {
                return StubServer.fail("Unknown answer " + element);
            }
            if (question.has("options") && !question.getAsJsonArray("options").contains(answer.get("answer"))) {
                return StubServer.fail("Not an option of " + question.get("question").getAsString() + ": " + answer.get("answer"));
            }
        }
        section(server, patientId).add(key, answers);
        return StubServer.ok(message, null);
    }
}
