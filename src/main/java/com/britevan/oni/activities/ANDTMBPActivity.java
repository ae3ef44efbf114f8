/*
 * Reads a host and port from the screen and, when the port passes a digit and range check, passes
 * them and the response view to a Client and runs it. The two inner threads share a TCP port
 * constant, two semaphores and an error slot. The client thread writes one message, pauses, reads
 * a line, releases messageFlushed and then blocks on serverClosing. The server thread accepts one
 * connection, waits on messageFlushed, closes both sockets and releases serverClosing, so each
 * thread's last step waits for the other.
 */
package com.britevan.oni.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.britevan.oni.R;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.Semaphore;

public class ANDTMBPActivity extends AppCompatActivity {

    /**
     * The server thread listens on this port and the client thread connects to it.
     */
    final int PORT = 9200;

    final int FIRST_BUF_SIZE = 5;
    Button okbtn;

    TextView response;
    EditText editIP;
    EditText editPort;
    EditText editInterval;
    /**
     * A one-element array lets the inner threads record a caught throwable in a final field; a
     * later failure overwrites an earlier one.
     */
    final Throwable[] errors = new Throwable[1];
    /**
     * This starts with zero permits, so the client's acquire blocks until the server has closed
     * both sockets and released.
     */
    final Semaphore serverClosing = new Semaphore(0);
    /**
     * This starts with zero permits, so the server waits here until the client has read its line.
     */
    final Semaphore messageFlushed = new Semaphore(0);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_andtmbp);
        okbtn = findViewById(R.id.btn_ok);

        response = findViewById(R.id.responseTextView);
        editIP = findViewById(R.id.edit_IP);
        editPort = findViewById(R.id.edit_port);


        okbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The port field takes digits only; an empty one, or one above the highest TCP
                // port, is refused here.
                if (!editPort.getText().toString().matches("\\d{1,5}") || Integer.parseInt(editPort.getText().toString()) > 65535) {
                    editPort.setError(getString(R.string.enter_port));
                    return;
                }
                // The check above guarantees that the port text parses and is at most 65535. The
                // host text is passed on without any check.
                Client myClient = new Client(editIP.getText().toString(),
                        Integer.parseInt(editPort.getText().toString()),
                        ANDTMBPActivity.this.response);
                myClient.execute();
            }
        });

    }


    class ClientThread extends Thread {
        @Override
        public void run() {
            try {
                InetAddress serverAddr = InetAddress.getByName("203.0.113.10");
                Socket socket = new Socket(serverAddr, PORT);

                PrintWriter mBufferOut = new PrintWriter(new BufferedWriter(new OutputStreamWriter(socket.getOutputStream())), true);
                String sendMessage = "y";
                mBufferOut.write(sendMessage);
                mBufferOut.flush();

                // wait needs the socket's monitor held. Nothing in this class calls notify on it,
                // so the thread pauses up to 5000 ms before it reads.
                synchronized (socket) {
                    try {
                        socket.wait(5000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                BufferedReader mBufferIn = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                // readLine blocks until a line ending arrives, or returns null if the stream ends
                // first.
                String message = mBufferIn.readLine();
                messageFlushed.release();
                serverClosing.acquire(1);

                System.out.println("writing new packets");
                System.out.println("Sent");
            } catch (Throwable e) {
                errors[0] = e;
            }
        }
    }

    class ServerThread extends Thread {

        @Override
        public void run() {
            try {

                ServerSocket ssocket = new ServerSocket(PORT);
                Socket socket = ssocket.accept();
                InputStream inputStream = socket.getInputStream();
                // With a zero-length array, read returns 0 at once and consumes none of the
                // client's bytes.
                byte[] firstBuf = new byte[0];
                inputStream.read(firstBuf);
                messageFlushed.acquire();

                socket.close();
                ssocket.close();
                System.out.println("Closed socket");
                serverClosing.release();
            } catch (Throwable e) {
                errors[0] = e;
            }
        }
    }
}
