// Part of the stand-in server (see StubServer): the coordinators (REST) and the socket.io side of calls. The server
// plays the other party of every call: it accepts a call or an emergency, answers the app's offer (or offers to the
// app when it accepts an incoming call), sends its own candidates, and can call the cart, hang up or send notices
// (callCart, coordinatorAvailable, hangUp, notice) for tests. Events received are listed in server.received.
// Data: stubs/server/data/calls.json (calls_coordinators, calls_emergency_patients, calls_contacts, calls_caller,
// calls_responder; calls_records keeps the calls made since the last reset).
package com.britevan.oni.stub;

import com.corundumstudio.socketio.SocketIOClient;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class CallsApi {
    /** The app's socket in each call, by broadcast id: the other party's events go there. */
    private static final Map<String, SocketIOClient> clients = new HashMap<>();
    private static String lastCall;

    static void register(StubServer server) {
        // fetchCoordinatorsList: coordinators whose name holds search_string, "limit" of them from "start".
        server.on("fetchCoordinatorsList", request -> {
            JsonArray matches = new JsonArray();
            for (JsonElement element : server.data().getAsJsonArray("calls_coordinators")) {
                if (element.getAsJsonObject().get("coordinator_name").getAsString().toLowerCase()
                        .contains(request.get("search_string").toLowerCase())) {
                    matches.add(element);
                }
            }
            int start;
            int limit;
            try {
                start = Integer.parseInt(request.get("start"));
                limit = Integer.parseInt(request.get("limit"));
            } catch (NumberFormatException e) {
                return StubServer.fail("Invalid start or limit");
            }
            JsonObject reply = new JsonObject();
            reply.add("coordinators", page(matches, start, limit));
            return StubServer.ok("", reply);
        });

        // makeCallToUser(senderId, receiverId, senderName, patientId): a known coordinator takes the call; the
        // encrypted ack names the receiver and the new broadcast id.
        server.socket().addMultiTypeEventListener("makeCallToUser", (client, args, ack) -> {
            JsonObject reply = new JsonObject();
            synchronized (server) {
                String receiverId = args.get(1);
                SocketApi.record(server, "makeCallToUser", "sender_id", args.get(0), "receiver_id", receiverId,
                        "sender_name", args.get(2), "patient_id", args.get(3));
                if (find(server.data().getAsJsonArray("calls_coordinators"), "coordinator_user_id", receiverId) == null) {
                    reply.addProperty("message", "The coordinator is not available");
                } else {
                    JsonObject call = newCall(server, client, "doctor", args.get(0), receiverId, args.get(3));
                    reply.addProperty("reciever_id", receiverId);
                    reply.addProperty("broadcast_id", call.get("broadcast_id").getAsString());
                }
            }
            ack.sendAckData(SocketApi.encrypt(reply.toString()));
        }, String.class, String.class, String.class, String.class);

        // readyForCall(broadcastId, userId, receiverId, isCallback): the coordinator answers with onReady.
        server.socket().addMultiTypeEventListener("readyForCall", (client, args, ack) -> {
            JsonObject call;
            synchronized (server) {
                SocketApi.record(server, "readyForCall", "broadcast_id", args.get(0), "user_id", args.get(1),
                        "receiver_id", args.get(2), "is_callback", args.get(3));
                call = call(server, args.get(0));
            }
            ack.sendAckData(call == null ? "Unknown call" : "Ready");
            if (call != null) {
                client.sendEvent("onReady", call.get("callee").getAsString());
            }
        }, String.class, String.class, String.class, String.class);

        // rapidEmergencyRequest(userId, lat, lng, encrypted message, stateCode, patientId, location): the responder
        // takes the emergency; the plain ack names it, then the responder is ready.
        server.socket().addMultiTypeEventListener("rapidEmergencyRequest", (client, args, ack) -> {
            JsonObject call;
            synchronized (server) {
                String message;
                try {
                    message = SocketApi.decrypt(args.get(3));
                } catch (Exception e) {
                    message = "";
                }
                SocketApi.record(server, "rapidEmergencyRequest", "user_id", args.get(0), "lat", args.get(1),
                        "lng", args.get(2), "message", message, "state_code", args.get(4), "patient_id", args.get(5),
                        "location", args.get(6));
                call = newCall(server, client, "emergency", args.get(0),
                        server.data().getAsJsonObject("calls_responder").get("user_id").getAsString(), args.get(5));
                call.addProperty("message", message);
            }
            JsonObject reply = new JsonObject();
            reply.addProperty("emergencyid", call.get("broadcast_id").getAsString());
            ack.sendAckData(reply.toString());
            client.sendEvent("onReady", call.get("callee").getAsString());
        }, String.class, String.class, String.class, String.class, String.class, String.class, String.class);

        // sendOffer(broadcastId, userId, receiverId, sdp): the other party answers and sends its candidates.
        server.socket().addMultiTypeEventListener("sendOffer", (client, args, ack) -> {
            JsonObject call;
            synchronized (server) {
                SocketApi.record(server, "sendOffer", "broadcast_id", args.get(0), "user_id", args.get(1),
                        "receiver_id", args.get(2), "sdp", args.get(3));
                call = call(server, args.get(0));
            }
            if (call != null) {
                String answer = answer(args.get(3));
                client.sendEvent("onAnswer", answer);
                sendCandidates(client, answer);
            }
        }, String.class, String.class, String.class, String.class);

        // acceptCallFromMobile(broadcastId, userId, callerId): the caller of an incoming call sends its offer.
        server.socket().addMultiTypeEventListener("acceptCallFromMobile", (client, args, ack) -> {
            JsonObject call;
            synchronized (server) {
                SocketApi.record(server, "acceptCallFromMobile", "broadcast_id", args.get(0), "user_id", args.get(1),
                        "caller_id", args.get(2));
                call = call(server, args.get(0));
                if (call != null && !call.get("callee").getAsString().equals(args.get(1))) {
                    call = null;
                }
                if (call != null) {
                    call.addProperty("state", "accepted");
                    clients.put(args.get(0), client);
                    lastCall = args.get(0);
                }
            }
            if (call != null) {
                // This offer has fixed video and audio lines with no ICE credentials or DTLS
                // fingerprint, unlike the offer of a WebRTC peer, which carries both.
                client.sendEvent("onOffer", "v=0\r\no=- 301 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n"
                        + "m=video 9 UDP/TLS/RTP/SAVPF 96\r\na=mid:0\r\na=sendrecv\r\n"
                        + "m=audio 9 UDP/TLS/RTP/SAVPF 111\r\na=mid:1\r\na=sendrecv\r\n");
            }
        }, String.class, String.class, String.class);

        // sendAnswer(userId, "", sdp, broadcastId): the caller sends its candidates.
        server.socket().addMultiTypeEventListener("sendAnswer", (client, args, ack) -> {
            JsonObject call;
            synchronized (server) {
                SocketApi.record(server, "sendAnswer", "user_id", args.get(0), "sdp", args.get(2), "broadcast_id", args.get(3));
                call = call(server, args.get(3));
            }
            ack.sendAckData(call == null ? "Unknown call" : "Answered");
            if (call != null) {
                sendCandidates(client, args.get(2));
            }
        }, String.class, String.class, String.class, String.class);

        // sendCandidate(broadcastId, userId, "", {label, id, candidate}).
        server.socket().addMultiTypeEventListener("sendCandidate", (client, args, ack) -> {
            synchronized (server) {
                SocketApi.record(server, "sendCandidate", "broadcast_id", args.get(0), "user_id", args.get(1),
                        "candidate", server.gson.toJson((Object) args.get(3)));
            }
            ack.sendAckData("Received");
        }, String.class, String.class, String.class, Object.class);

        // rapidEmergencyHangUp(broadcastId[_callback], userId, receiverId) and callFromMobileHangup(broadcastId,
        // userId, receiverId): the call ends.
        server.socket().addMultiTypeEventListener("rapidEmergencyHangUp", (client, args, ack) -> {
            synchronized (server) {
                SocketApi.record(server, "rapidEmergencyHangUp", "broadcast_id", args.get(0), "user_id", args.get(1),
                        "receiver_id", args.get(2));
                end(server, args.<String>get(0).replace("_callback", ""));
            }
            ack.sendAckData("Ended");
        }, String.class, String.class, String.class);
        server.socket().addMultiTypeEventListener("callFromMobileHangup", (client, args, ack) -> {
            synchronized (server) {
                SocketApi.record(server, "callFromMobileHangup", "broadcast_id", args.get(0), "user_id", args.get(1),
                        "receiver_id", args.get(2));
                end(server, args.get(0));
            }
        }, String.class, String.class, String.class);

        // technicianLeaveRequest(allocationId, userId, userName, patient): the technician leaves the appointment.
        server.socket().addMultiTypeEventListener("technicianLeaveRequest", (client, args, ack) -> {
            synchronized (server) {
                SocketApi.record(server, "technicianLeaveRequest", "allocation_id", args.get(0), "user_id", args.get(1),
                        "user_name", args.get(2), "patient", args.get(3));
            }
            ack.sendAckData("Left");
        }, String.class, String.class, String.class, String.class);

        // patientsList(userId, search, offset): encrypted page of 10 patients whose name, FIN or MRN holds the
        // search; each carries the number of matches as total_count.
        server.socket().addMultiTypeEventListener("patientsList", (client, args, ack) -> {
            JsonObject reply = new JsonObject();
            synchronized (server) {
                String search = args.<String>get(1).toLowerCase();
                SocketApi.record(server, "patientsList", "user_id", args.get(0), "search", args.get(1), "offset", args.get(2));
                JsonArray matches = new JsonArray();
                for (JsonElement element : server.data().getAsJsonArray("calls_emergency_patients")) {
                    JsonObject patient = element.getAsJsonObject();
                    if ((patient.get("patient_name").getAsString() + " " + patient.get("fin").getAsString() + " "
                            + patient.get("mrn").getAsString()).toLowerCase().contains(search)) {
                        JsonObject row = patient.deepCopy();
                        matches.add(row);
                    }
                }
                for (JsonElement row : matches) {
                    row.getAsJsonObject().addProperty("total_count", String.valueOf(matches.size()));
                }
                int offset;
                try {
                    offset = Integer.parseInt(args.get(2));
                } catch (NumberFormatException e) {
                    offset = 0;
                }
                reply.add("patient_data", page(matches, offset, 10));
            }
            ack.sendAckData(SocketApi.encrypt(reply.toString()));
        }, String.class, String.class, String.class);

        // userGroupContacts(userId): encrypted {allList, group_array}.
        server.socket().addMultiTypeEventListener("userGroupContacts", (client, args, ack) -> {
            String contacts;
            synchronized (server) {
                SocketApi.record(server, "userGroupContacts", "user_id", args.get(0));
                contacts = server.data().get("calls_contacts").toString();
            }
            ack.sendAckData(SocketApi.encrypt(contacts));
        }, String.class);
    }

    /** The server's caller rings the cart's user: the push message data that announces the call. */
    public static Map<String, String> callCart(StubServer server, String cartUserId) {
        Map<String, String> push = new LinkedHashMap<>();
        synchronized (server) {
            JsonObject caller = server.data().getAsJsonObject("calls_caller");
            JsonObject call = newCall(server, null, "incoming", caller.get("user_id").getAsString(), cartUserId, "");
            push.put("alert_type", "call");
            push.put("broadcast_id", call.get("broadcast_id").getAsString());
            push.put("sender_user_id", caller.get("user_id").getAsString());
            push.put("sender_name", caller.get("name").getAsString());
        }
        return push;
    }

    /** A coordinator became free for a patient: the push message data that says so. */
    public static Map<String, String> coordinatorAvailable(StubServer server, String coordinatorId, String patientId) {
        Map<String, String> push = new LinkedHashMap<>();
        synchronized (server) {
            JsonObject coordinator = find(server.data().getAsJsonArray("calls_coordinators"), "coordinator_user_id", coordinatorId);
            JsonObject patient = find(server.data().getAsJsonArray("calls_emergency_patients"), "id", patientId);
            push.put("doctor_id", coordinatorId);
            push.put("doctor_name", coordinator.get("coordinator_name").getAsString());
            push.put("patient_id", patientId);
            push.put("patient_name", patient.get("patient_name").getAsString());
        }
        return push;
    }

    /** The other party of the latest call hangs up. */
    public static void hangUp(StubServer server) {
        SocketIOClient client;
        synchronized (server) {
            end(server, lastCall);
            client = clients.get(lastCall);
        }
        JsonObject payload = new JsonObject();
        payload.addProperty("broadcast_id", lastCall);
        client.sendEvent("onRemoteHangUp", payload.toString());
    }

    /** Sends a notice (onMessageFromServer, onCartUserOffline, cartNotAvailable, ...) into the latest call. */
    public static void notice(StubServer server, String event, String message) {
        SocketIOClient client;
        synchronized (server) {
            client = clients.get(lastCall);
        }
        if (message == null) {
            client.sendEvent(event);
        } else {
            client.sendEvent(event, message);
        }
    }

    /** The call with the broadcast id, or null. */
    public static JsonObject call(StubServer server, String broadcastId) {
        return find(server.data().getAsJsonArray("calls_records"), "broadcast_id", broadcastId);
    }

    private static JsonObject newCall(StubServer server, SocketIOClient client, String kind, String caller, String callee, String patientId) {
        JsonArray records = server.data().getAsJsonArray("calls_records");
        JsonObject call = new JsonObject();
        call.addProperty("broadcast_id", "B-" + (1001 + records.size()));
        call.addProperty("kind", kind);
        call.addProperty("caller", caller);
        call.addProperty("callee", callee);
        call.addProperty("patient_id", patientId);
        call.addProperty("state", "calling");
        records.add(call);
        if (client != null) {
            clients.put(call.get("broadcast_id").getAsString(), client);
            lastCall = call.get("broadcast_id").getAsString();
        }
        return call;
    }

    private static void end(StubServer server, String broadcastId) {
        JsonObject call = call(server, broadcastId);
        if (call != null) {
            call.addProperty("state", "ended");
        }
    }

    /** The other party's answer: the same media lines as the offer. */
    private static String answer(String offer) {
        // The answer has only the offer's media lines, each with a mid and sendrecv, and no ICE
        // credentials or DTLS fingerprint. A WebRTC peer's answer carries both and repeats the mid
        // values the offer gave. Here the mids are numbered from 0 in the order of the media
        // lines.
        StringBuilder answer = new StringBuilder("v=0\r\no=- 1 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n");
        int mid = 0;
        for (String line : offer.split("\r?\n")) {
            if (line.startsWith("m=")) {
                answer.append(line).append("\r\na=mid:").append(mid++).append("\r\na=sendrecv\r\n");
            }
        }
        return answer.toString();
    }

    /** One host candidate per media line of the other party's description. */
    private static void sendCandidates(SocketIOClient client, String sdp) {
        int index = 0;
        for (String line : sdp.split("\r?\n")) {
            if (line.startsWith("m=")) {
                JsonObject candidate = new JsonObject();
                candidate.addProperty("id", String.valueOf(index));
                candidate.addProperty("label", index);
                // Each candidate is a fixed loopback host candidate with the same priority and
                // port 40000 plus the media index, so an offer with two media lines gives ports
                // 40000 and 40001. ICE gathering on a real peer gives candidates for its own
                // network addresses and can add reflexive or relay ones.
                candidate.addProperty("candidate", "candidate:1 1 udp 2122260223 127.0.0.1 " + (40000 + index) + " typ host");
                client.sendEvent("onCandidate", candidate.toString());
                index++;
            }
        }
    }

    private static JsonObject find(JsonArray array, String key, String value) {
        for (JsonElement element : array) {
            if (element.getAsJsonObject().get(key).getAsString().equals(value)) {
                return element.getAsJsonObject();
            }
        }
        return null;
    }

    private static JsonArray page(JsonArray all, int start, int limit) {
        JsonArray page = new JsonArray();
        for (int i = Math.max(start, 0); i < all.size() && i < start + limit; i++) {
            page.add(all.get(i));
        }
        return page;
    }
}
