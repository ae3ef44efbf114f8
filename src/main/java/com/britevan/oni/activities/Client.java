package com.britevan.oni.activities;

import android.os.AsyncTask;
import android.util.Log;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends a single 'y' to the given host and port, waits, then reads one line as JSON and shows it
 * in textResponse. On a connection or I/O error it returns the empty response.
 */
public class Client extends AsyncTask<Void, Void, String> {
    String dstAddress;
    int dstPort;
    String response = "";
    TextView textResponse;

    Client(String addr, int port, TextView textResponse) {
        dstAddress = addr;
        dstPort = port;
        this.textResponse = textResponse;
    }

    @Override
    protected String doInBackground(Void... arg0) {
        try {

            InetAddress serverAddr = InetAddress.getByName(dstAddress);
            Socket socket = new Socket();
            // A connect attempt longer than 5000 ms throws, and the IOException handler below
            // catches it.
            socket.connect(new InetSocketAddress(serverAddr,dstPort), 5000);
            if (socket.isConnected()) {
                Log.d("A&D", "Socket Connected");
            }
            PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
            // PrintWriter autoflush only applies to println, printf and format, so print needs the
            // explicit flush.
            out.print('y');
            out.flush();
            Log.d("A&D", "printy:before ");

            synchronized(this)
            {
                try
                {
                    // Nothing calls notify on this task, so the wait lasts the full 5 s unless the
                    // thread is interrupted.
                    wait(5000); // give the server 5 seconds to answer before reading
                }
                catch (InterruptedException e)
                {

                }
            }
            Log.d("A&D", "printy:after ");
            BufferedReader input = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            JSONObject json = null;
            try {
                // The reply must be one newline-terminated JSON object. readLine blocks until the
                // line arrives or the stream ends, and gives null when the stream ends first.
                String line = input.readLine();
                if (line != null) {
                    json = new JSONObject(line);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            response = json == null ? "" : json.toString();
            Log.d("A&D", "doInBackground: "+response);
            out.close();
            input.close();
            socket.close();

        } catch (UnknownHostException e) {
            e.printStackTrace();
        } catch (IOException e) {

            e.printStackTrace();
        }
        return response;
    }

    @Override
    protected void onPostExecute(String result) {
        // Runs on the UI thread, so touching the TextView here is allowed.
        textResponse.setText(response);
        super.onPostExecute(result);
    }


}
