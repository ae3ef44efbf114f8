// Part of the stand-in server (see StubServer): login by QR code and ID card, logout and password change.
// Data: stubs/server/data/login.json (login_users; login_sessions maps a session id to its user_id).
package com.britevan.oni.stub;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.UUID;

class LoginApi {
    static void register(StubServer server) {
        // qrCodeScanData: the QR text names a user; the app goes on with that user's id.
        server.on("qrCodeScanData", request -> {
            JsonObject user = user(server, "qr_code", request.get("qrcode"));
            if (user == null) {
                return StubServer.fail("Invalid QR code");
            }
            JsonObject reply = new JsonObject();
            reply.add("id", user.get("id"));
            reply.add("user_name", user.get("user_name"));
            return StubServer.ok("", reply);
        });

        // verifyUserId: the ID number read from the card must be that user's; the photo is kept, a session opens.
        server.on("verifyUserId", request -> {
            JsonObject user = user(server, "id", request.get("user_id"));
            if (user == null) {
                return StubServer.fail("Unknown user");
            }
            if (!user.get("card_id_number").getAsString().equals(request.get("verifyId"))) {
                return StubServer.fail("The ID card does not belong to this user");
            }
            if (request.files.isEmpty()) {
                return StubServer.fail("The photo from the ID card is missing");
            }
            user.addProperty("photo", server.keep(request.files.get(0)));
            user.addProperty("device_token", request.get("device_token"));
            String sessionId = UUID.randomUUID().toString();
            sessions(server).add(sessionId, user.get("user_id"));
            JsonObject reply = new JsonObject();
            reply.addProperty("session_id", sessionId);
            reply.add("user_id", user.get("user_id"));
            reply.add("user_name", user.get("user_name"));
            reply.add("location", user.get("location"));
            reply.add("card_reader_id", user.get("card_reader_id"));
            return StubServer.ok("Login success", reply);
        });

        server.on("logout", request -> {
            String sessionId = request.get("session_id");
            if (!request.get("user_id").equals(userIdOf(server, sessionId))) {
                return StubServer.fail("Please login again");
            }
            sessions(server).remove(sessionId);
            return StubServer.ok("Logged out", null);
        });

        // passwordChangeRequest: the session's user, whose old password must match.
        server.on("passwordChangeRequest", request -> {
            JsonObject user = user(server, "user_id", userIdOf(server, request.get("session_id")));
            if (user == null) {
                return StubServer.fail("Your session has expired. Please login again");
            }
            if (!user.get("password").getAsString().equals(request.get("login_password"))) {
                return StubServer.fail("The old password is wrong");
            }
            user.addProperty("password", request.get("password_new"));
            return StubServer.ok("Password changed", null);
        });
    }

    /** The user whose field has the value, or null. */
    static JsonObject user(StubServer server, String field, String value) {
        for (JsonElement element : server.data().getAsJsonArray("login_users")) {
            JsonObject user = element.getAsJsonObject();
            if (value != null && !value.isEmpty() && value.equals(user.get(field).getAsString())) {
                return user;
            }
        }
        return null;
    }

    static JsonObject sessions(StubServer server) {
        return server.data().getAsJsonObject("login_sessions");
    }

    /** The user_id of an open session, or null. */
    static String userIdOf(StubServer server, String sessionId) {
        JsonElement userId = sessions(server).get(sessionId);
        return userId == null ? null : userId.getAsString();
    }
}
