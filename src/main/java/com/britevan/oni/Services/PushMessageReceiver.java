package com.britevan.oni.Services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.britevan.oni.Sessions.Session;
import com.britevan.oni.activities.CallActivity;
import com.britevan.oni.activities.CallRequestCoordinatorActivity;
import com.britevan.oni.app.TiaPerpheralApp;
import com.britevan.oni.models.CallEvent;
import com.britevan.oni.models.DoctorCall;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

/**
 * Takes a push message, delivered as an intent whose extras are the message's data: an incoming
 * call (a CallEvent, with "broadcast_id") opens the ringing screen; a coordinator who became free
 * (a DoctorCall, with "doctor_id") opens the call prompt.
 */
public class PushMessageReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras == null) {
            return;
        }
        JsonObject data = new JsonObject();
        for (String key : extras.keySet()) {
            if (extras.get(key) instanceof String) {
                data.addProperty(key, extras.getString(key));
            }
        }
        Gson gson = new Gson();
        if (data.has("broadcast_id")) {
            CallEvent callEvent = gson.fromJson(data, CallEvent.class);
            TiaPerpheralApp.getInstance().setCallEvent(callEvent);
            // The callee's answer, candidates and hang-up name this call and its caller.
            Session.setEmergencyId(callEvent.getBroadcastId());
            Session.setReceiverId(callEvent.getSender());
            Session.setCallFromWebRR(true);
            open(context, CallActivity.class);
        } else if (data.has("doctor_id")) {
            TiaPerpheralApp.getInstance().setCallRequest(gson.fromJson(data, DoctorCall.class));
            open(context, CallRequestCoordinatorActivity.class);
        }
    }

    private void open(Context context, Class<?> screen) {
        Intent intent = new Intent(context, screen);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
