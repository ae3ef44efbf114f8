// Part of the stand-in server (see StubServer): the socket.io events the app sends and receives.
// Events received are listed in server.received like REST calls (path = event name). A client that sent a valid
// setUser carries its user in client.get("user_id"). Encrypted payloads use the app's AESCrypt scheme and secret.
package com.britevan.oni.stub;

import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.transport.NamespaceClient;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class SocketApi {
    static void register(StubServer server) {
        // setUser(userId, type, admin, sessionId): code "100" for the user's open session, "200" when it is not open.
        server.socket().addMultiTypeEventListener("setUser", (client, args, ack) -> {
            String userId = String.valueOf((Object) args.get(0));
            String sessionId = String.valueOf((Object) args.get(3));
            String code;
            synchronized (server) {
                boolean open = userId.equals(LoginApi.userIdOf(server, sessionId));
                code = open ? "100" : "200";
                if (open) {
                    client.set("user_id", userId);
                } else {
                    client.del("user_id");
                }
                record(server, "setUser", "user_id", userId, "type", String.valueOf((Object) args.get(1)),
                        "admin", String.valueOf((Object) args.get(2)), "session_id", sessionId, "code", code);
            }
            ack.sendAckData(Collections.singletonMap("code", code));
        }, String.class, String.class, Boolean.class, String.class);

        // updateCartLocation(userId, location): the user's cart location is kept.
        server.socket().addMultiTypeEventListener("updateCartLocation", (client, args, ack) -> {
            String userId = String.valueOf((Object) args.get(0));
            String location = String.valueOf((Object) args.get(1));
            synchronized (server) {
                record(server, "updateCartLocation", "user_id", userId, "location", location);
                JsonObject user = LoginApi.user(server, "user_id", userId);
                if (user != null) {
                    user.addProperty("location", location);
                }
            }
            ack.sendAckData(Collections.singletonMap("code", "100"));
        }, String.class, String.class);

        // userLogout(): the user this client had set goes offline.
        server.socket().addEventListener("userLogout", Object.class, (client, data, ack) -> {
            String userId = client.has("user_id") ? client.get("user_id") : "";
            synchronized (server) {
                record(server, "userLogout", "user_id", userId);
            }
            client.del("user_id");
            ack.sendAckData(Collections.singletonMap("code", "100"));
        });
    }

    /** The server logs a user out: its sessions close and each of its clients gets "logout". */
    public static void sendLogout(StubServer server, String userId) {
        synchronized (server) {
            LoginApi.sessions(server).entrySet().removeIf(entry -> entry.getValue().getAsString().equals(userId));
        }
        for (SocketIOClient client : server.socket().getAllClients()) {
            if (client.has("user_id") && userId.equals(client.get("user_id"))) {
                client.del("user_id");
                client.sendEvent("logout");
            }
        }
    }

    /** The connections break as on a network loss (no socket.io disconnect), so the app's client reconnects. */
    public static void dropConnections(StubServer server) {
        for (SocketIOClient client : server.socket().getAllClients()) {
            ((NamespaceClient) client).getBaseClient().disconnect();
        }
    }

    /** Lists a socket event in server.received; call it holding the server's lock. */
    static void record(StubServer server, String event, String... keyValues) {
        StubServer.Request request = new StubServer.Request(event);
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            request.form.put(keyValues[i], keyValues[i + 1]);
        }
        server.received.add(request);
    }

    private static SecretKeySpec key;

    /** The app's secret (R.string.socket_secret), made into the AES key as AESCrypt does. */
    private static synchronized SecretKeySpec key() throws Exception {
        if (key == null) {
            String strings = new String(Files.readAllBytes(Paths.get("src/main/res/values/strings.xml")), StandardCharsets.UTF_8);
            Matcher matcher = Pattern.compile("name=\"socket_secret\">([^<]*)<").matcher(strings);
            if (!matcher.find()) {
                throw new IllegalStateException("socket_secret not found");
            }
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(matcher.group(1).getBytes(StandardCharsets.UTF_8));
            key = new SecretKeySpec(digest, "AES");
        }
        return key;
    }

    /** AES/CBC/PKCS5 with a random IV before the cipher text, all in Base64 (as the app's AESCrypt). */
    public static String encrypt(String plainText) throws Exception {
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, key(), new IvParameterSpec(iv));
        byte[] encrypted = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
        byte[] out = Arrays.copyOf(iv, iv.length + encrypted.length);
        System.arraycopy(encrypted, 0, out, iv.length, encrypted.length);
        return Base64.getEncoder().encodeToString(out);
    }

    public static String decrypt(String cipherText) throws Exception {
        byte[] data = Base64.getDecoder().decode(cipherText);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, key(), new IvParameterSpec(Arrays.copyOfRange(data, 0, 16)));
        return new String(cipher.doFinal(data, 16, data.length - 16), StandardCharsets.UTF_8);
    }
}
