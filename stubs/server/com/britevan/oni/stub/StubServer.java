// Stand-in for the app's back-end server (REST API and socket.io), which can't be had here. One program on this
// machine: REST on 127.0.0.1:8089 (every path the app posts to, answered from stubs/server/data/*.json and what the
// app stored since), files it keeps under target/stub-files served at /files/, the certificates in stubs/server/certs
// served at /certs/, and socket.io 2.x on 127.0.0.1:8090.
// Start alone with: mvn -q test-compile exec:java (see README), or from tests with StubServer.start().
package com.britevan.oni.stub;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOServer;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class StubServer implements Closeable {
    private static final String RUNNING = "com.britevan.oni.stub.running";
    public static final String HOST = "127.0.0.1";
    public static final int REST_PORT = 8089;
    public static final int SOCKET_PORT = 8090;
    public static final String BASE_URL = "http://" + HOST + ":" + REST_PORT + "/";

    /** One uploaded file part. */
    public static class Upload {
        public final String field;
        public final String fileName;
        public final byte[] bytes;

        Upload(String field, String fileName, byte[] bytes) {
            this.field = field;
            this.fileName = fileName;
            this.bytes = bytes;
        }
    }

    /** One REST request: its form fields (urlencoded or multipart) and uploaded files. */
    public static class Request {
        public final String path;
        public final Map<String, String> form = new LinkedHashMap<>();
        public final List<Upload> files = new ArrayList<>();

        Request(String path) {
            this.path = path;
        }

        public String get(String key) {
            String value = form.get(key);
            return value == null ? "" : value;
        }
    }

    public interface Handler {
        /** Returns the reply: ok(...) or fail(...). */
        JsonObject handle(Request request) throws Exception;
    }

    private static StubServer instance;

    public final Gson gson = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private final Map<String, Handler> handlers = new HashMap<>();
    /** Every request received, newest last, for checks by tests. */
    public final List<Request> received = new ArrayList<>();
    private final Path dataDir;
    private final Path filesDir;
    private JsonObject data;
    private HttpServer http;
    private SocketIOServer socket;

    StubServer(Path dataDir, Path filesDir) throws IOException {
        this.dataDir = dataDir;
        this.filesDir = filesDir;
        reset();
        Configuration config = new Configuration();
        config.setHostname(HOST);
        config.setPort(SOCKET_PORT);
        config.getSocketConfig().setReuseAddress(true);
        socket = new SocketIOServer(config);
        // Each part of the server adds its REST paths and socket events here.
        AppApi.register(this);
        CallsApi.register(this);
        IntakeApi.register(this);
        LoginApi.register(this);
        PatientsApi.register(this);
        RegistrationApi.register(this);
        SocketApi.register(this);
        VitalsApi.register(this);
    }

    /** Starts the one server of this JVM, or returns it when it already runs. */
    /**
     * Each Robolectric sandbox loads its own copy of this class; the one listening is named in the
     * system properties (shared by all), and is closed when a server of another copy takes the ports.
     */
    public static synchronized StubServer start() throws IOException {
        Object running = System.getProperties().get(RUNNING);
        if (instance != null && running == instance) {
            return instance;
        }
        if (running instanceof Closeable) {
            ((Closeable) running).close();
        }
        if (instance == null) {
            instance = new StubServer(Paths.get(System.getProperty("stub.data", "stubs/server/data")),
                    Paths.get(System.getProperty("stub.files", "target/stub-files")));
        }
        instance.listen();
        System.getProperties().put(RUNNING, instance);
        return instance;
    }

    @Override
    public void close() {
        http.stop(0);
        socket.stop();
    }

    public static void main(String[] args) throws IOException {
        start();
        System.out.println("Stub server: REST " + BASE_URL + ", socket.io http://" + HOST + ":" + SOCKET_PORT);
    }

    /** Reloads the data files (each part of the server has its own), dropping what was stored since. */
    public synchronized void reset() throws IOException {
        data = new JsonObject();
        try (java.util.stream.Stream<Path> files = Files.list(dataDir)) {
            for (Path file : (Iterable<Path>) files.sorted()::iterator) {
                JsonObject part = JsonParser.parseString(new String(Files.readAllBytes(file), StandardCharsets.UTF_8)).getAsJsonObject();
                part.entrySet().forEach(entry -> data.add(entry.getKey(), entry.getValue()));
            }
        }
        received.clear();
    }

    public synchronized JsonObject data() {
        return data;
    }

    public void on(String path, Handler handler) {
        handlers.put(path, handler);
    }

    public SocketIOServer socket() {
        return socket;
    }

    public static JsonObject ok(String message, Object payload) {
        JsonObject reply = new JsonObject();
        reply.addProperty("status", 1);
        reply.addProperty("message", message);
        reply.add("data", payload instanceof JsonElement ? (JsonElement) payload : new Gson().toJsonTree(payload));
        return reply;
    }

    public static JsonObject fail(String message) {
        JsonObject reply = new JsonObject();
        reply.addProperty("status", 0);
        reply.addProperty("message", message);
        return reply;
    }

    /** Keeps an uploaded file and returns the URL it is served at. */
    public synchronized String keep(Upload upload) throws IOException {
        Files.createDirectories(filesDir);
        String name = System.nanoTime() + "_" + upload.fileName.replaceAll("[^A-Za-z0-9._-]", "_");
        Files.write(filesDir.resolve(name), upload.bytes);
        return BASE_URL + "files/" + name;
    }

    private void listen() throws IOException {
        http = HttpServer.create(new InetSocketAddress(HOST, REST_PORT), 0);
        http.createContext("/", this::serve);
        http.start();
        socket.start();
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(1);
        try {
            if (path.startsWith("files/") || path.startsWith("certs/")) {
                Path dir = path.startsWith("files/") ? filesDir : dataDir.resolveSibling("certs");
                Path file = dir.resolve(path.substring("files/".length())).normalize();
                if (!file.startsWith(dir) || !Files.exists(file)) {
                    send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                } else {
                    send(exchange, 200, "application/octet-stream", Files.readAllBytes(file));
                }
                return;
            }
            Request request = parse(path, exchange);
            Handler handler = handlers.get(path);
            JsonObject reply;
            synchronized (this) {
                received.add(request);
                reply = handler == null ? fail("Unknown call " + path) : handler.handle(request);
            }
            send(exchange, handler == null ? 404 : 200, "application/json", gson.toJson(reply).getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, 500, "application/json", gson.toJson(fail(String.valueOf(e))).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Request parse(String path, HttpExchange exchange) throws IOException {
        Request request = new Request(path);
        byte[] body = readAll(exchange.getRequestBody());
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("multipart/")) {
            parseMultipart(request, body, type.substring(type.indexOf("boundary=") + 9).replace("\"", ""));
        } else {
            for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    request.form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                            URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return request;
    }

    private static void parseMultipart(Request request, byte[] body, String boundary) {
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int partStart = start + delimiter.length + 2;
            int next = indexOf(body, delimiter, partStart);
            if (next < 0 || partStart >= body.length) {
                break;
            }
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), partStart);
            String headers = new String(body, partStart, headerEnd - partStart, StandardCharsets.UTF_8);
            byte[] content = java.util.Arrays.copyOfRange(body, headerEnd + 4, next - 2);
            String name = attribute(headers, "name");
            String fileName = attribute(headers, "filename");
            if (fileName != null) {
                request.files.add(new Upload(name, fileName, content));
            } else if (name != null) {
                request.form.put(name, new String(content, StandardCharsets.UTF_8));
            }
            start = next;
        }
    }

    private static String attribute(String headers, String key) {
        int at = headers.indexOf(" " + key + "=\"");
        if (at < 0) {
            at = headers.indexOf(";" + key + "=\"");
        }
        if (at < 0) {
            return null;
        }
        int from = at + key.length() + 3;
        return headers.substring(from, headers.indexOf('"', from));
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
