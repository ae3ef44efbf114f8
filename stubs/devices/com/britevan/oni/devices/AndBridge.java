// Stand-in for the TCP bridge of an A&D blood pressure monitor (it can't be had here): it listens on this machine
// and answers each request byte 'y' with the last reading as one JSON line, then closes the connection. Without a
// reading it closes the connection without a line.
package com.britevan.oni.devices;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class AndBridge implements Closeable {
    private final ServerSocket server;
    private final String reading;

    public AndBridge(int systolic, int diastolic, int pulse) throws IOException {
        this("{\"systolic\":" + systolic + ",\"diastolic\":" + diastolic + ",\"pulse\":" + pulse + "}\n");
    }

    /** A bridge whose monitor has no reading yet. */
    public AndBridge() throws IOException {
        this(null);
    }

    private AndBridge(String reading) throws IOException {
        this.reading = reading;
        server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(this::serve, "A&D bridge");
        thread.setDaemon(true);
        thread.start();
    }

    public int port() {
        return server.getLocalPort();
    }

    private void serve() {
        while (!server.isClosed()) {
            try (Socket socket = server.accept()) {
                if (socket.getInputStream().read() == 'y' && reading != null) {
                    OutputStream out = socket.getOutputStream();
                    out.write(reading.getBytes(StandardCharsets.UTF_8));
                    out.flush();
                }
            } catch (IOException e) {
                return;
            }
        }
    }

    @Override
    public void close() throws IOException {
        server.close();
    }
}
