// Part of the stand-in server (see StubServer): the app-code check that gives the app its server settings.
package com.britevan.oni.stub;

import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

class AppApi {
    static void register(StubServer server) {
        // appCheck: the settings of a known app code, as Base64 of their JSON; an unknown code gets none.
        server.on("appCheck", request -> {
            JsonObject apps = server.data().getAsJsonObject("apps");
            JsonObject reply = new JsonObject();
            String code = request.get("appCode");
            if (apps.has(code)) {
                String settings = server.gson.toJson(apps.get(code));
                reply.addProperty("appData", Base64.getEncoder().encodeToString(settings.getBytes(StandardCharsets.UTF_8)));
            }
            reply.addProperty("isUpdated", !request.get("version").equals(server.data().get("app_version").getAsString()));
            return StubServer.ok("", reply);
        });
    }
}
