package com.britevan.oni.Services;

import android.os.Handler;
import android.os.Message;

import com.britevan.oni.Sessions.Session;

/**
 * Keeps the address LocationAddress found for the latest position in the session.
 */
class GeocoderHandler extends Handler {
    @Override
    public void handleMessage(Message message) {
        if (message.what == 1) {
            Session.setLocation(message.getData().getString("address"));
        }
    }
}
