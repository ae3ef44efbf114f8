/*
 * Keeps one socket connection open on a dedicated background thread for as long as the service is
 * started. start creates a thread that prepares a Looper, stores a Handler for it, connects
 * through SocketConnection and then loops. stop posts work to that handler, so the disconnect and
 * the looper quit both run on the connection thread. The mActive flag, the handler and the thread
 * reference are shared between these two methods, and they must be called in the order start then
 * stop. A static helper can also schedule a relaunch of the app and end the process.
 */
package com.britevan.oni.Services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.britevan.oni.Connectors.SocketConnection;
import com.britevan.oni.app.TiaPerpheralApp;

public class SocketService extends Service {

    /**
     * True from start until stop, and it keeps repeated start commands from opening a second
     * connection.
     */
    private boolean mActive;
    /**
     * Bound to the connection thread's Looper and created inside that thread, so it stays null
     * until the thread has begun running.
     */
    private Handler mTHandler;
    private SocketConnection mConnection;
    private Thread mThread;

    /**
     * These public constants serve as event identifiers. Some share a value: DATA_REFRESHED and
     * CARE_POINT_EVENT_REFRESH are both "100000", and PATIENT_SEARCH_COMPLETED and
     * CARE_POINT_EVENT_PATIENT_MAPPED are both "100001", so a comparison cannot tell those pairs
     * apart.
     */
    public static final String SOCKET_CONNECTED = "com.britevan.rapidresponzcph.Services.socketconnected";
    public static final String SOCKET_DISCONNECTED = "com.britevan.rapidresponzcph.Services.socketdisconnected";
    public static final String SOCKET_RECONNECTED = "com.britevan.rapidresponzcph.Services.socketReconnected";
    public static final String INTERNET_CONNECTED = "com.britevan.rapidresponzcph.Services.internetconnected";
    public static final String INTERNET_DISCONNECTED = "com.britevan.rapidresponzcph.Services.internetdisconnected";
    public static final String TASK_REMOVED = "com.britevan.rapidresponzcph.Services.taskremoved";
    public static final String EMERGENCY_ALERT = "com.britevan.rapidresponzcph.Services.emergencyalert";
    public static final String NOTIFICATION_ALERT = "com.britevan.rapidresponzcph.Services.notificationalert";
    public static final String ACTIVE_OPEN_EVENTS = "com.britevan.rapidresponzcph.Services.activeopenevents";
    public static final String ICE_FAILED = "com.britevan.rapidresponzcph.Services.icefailed";
    public static final String ICE_CONNECTED = "com.britevan.rapidresponzcph.Services.iceconnected";
    public static final String ICE_DISCONNECTED = "com.britevan.rapidresponzcph.Services.icedisconnected";
    public static final String CART_FETCHED = "com.britevan.rapidresponzcph.Services.cartfetched";
    public static final String CALL_ACCEPTED = "com.britevan.rapidresponzcph.Services.callaccepted";
    public static final String ACCEPT_CHAT_REJECTED = "com.britevan.rapidresponzcph.Services.acceptchatrejected";
    public static final String ACCEPT_CHAT = "com.britevan.rapidresponzcph.Services.acceptchat";
    public static final String USER_DROPPED_CALL = "com.britevan.rapidresponzcph.Services.calldroppedbyuser";
    public static final String NEW_MESSAGE = "com.britevan.rapidresponzcph.Services.newmessage";
    public static final String CHAT_REQUEST = "com.britevan.rapidresponzcph.Services.chatrequest";
    public static final String CHAT_THREAD = "com.britevan.rapidresponzcph.Services.chatthread";
    public static final String CLOSE_CHAT = "com.britevan.rapidresponzcph.Services.closechat";
    public static final String CLOSE_CHAT_RECEIVED = "com.britevan.rapidresponzcph.Services.closechatreceived";
    public static final String CLOSE_CALL = "com.britevan.rapidresponzcph.Services.closecall";
    public static final String CHAT_ATTENDED = "com.britevan.rapidresponzcph.Services.chatattended";
    public static final String PRIVATE_MESSAGE = "com.britevan.rapidresponzcph.Services.privatemessage";
    public static final String REMOTE_HANGUP = "com.britevan.rapidresponzcph.Services.remotehangup";
    public static final String NOTIFICATION_HANGUP = "com.britevan.rapidresponzcph.Services.notificationhangup";
    public static final String SOCKET_CONNECT_ERROR = "com.britevan.rapidresponzcph.Services.socketConnectError";
    public static final String SOCKET_RECONNECT_ERROR = "com.britevan.rapidresponzcph.Services.socketReConnectError";
    public static final String DATA_REFRESHED = "100000";
    public static final String PATIENT_SEARCH_COMPLETED = "100001";
    public static final String CARE_POINT_EVENT_REFRESH = "100000";
    public static final String APPOINTMENT_EVENT_REFRESH = "200000";
    public static final String CALLLOG_EVENT_REFRESH = "300000";
    public static final String EMERGENCY_EVENT_REFRESH = "400000";
    public static final String ALL_EVENT_REFRESH = "500000";
    public static final String CARE_POINT_EVENT_PATIENT_MAPPED = "100001";
    public static final String CARE_CART_NOT_AVAILABLE = "100002";
    public static final String CARE_CONTACTS_FETCHED = "100003";
    public static final String CARE_CART_IS_BUSY = "100004";
    public static final String CARE_CART_OUT_OF_FOCUS = "100005";
    public static final String CARE_CART_CHANGE_STATUS = "100006";
    public static final String CARE_CART_OFFLINE = "100007";
    public static final String REJECT_CALL = "100010";
    public static final String MESSAGE_FROM_SERVER = "100111";
    public static final String SHARE_SCREEN_REQUEST = "100112";
    public static final String MISSCALL_REFRESH = "100113";
    public static final String SET_CRITICAL = "com.britevan.rapidresponzcph.Services.setcritical";
    public static final String CLOSE_EMERGENCY = "com.britevan.rapidresponzcph.Services.closeemergency";
    public static final String CLOSE_EMERGENCY_ASSIGNED = "com.britevan.rapidresponzcph.Services.closeemergencyassigned";
    public static final String NOTIFICATION_CALLACCEPTED = "com.britevan.rapidresponzcph.Services.notificationcallaccepted";
    public static final String NOTIFICATION_ACCEPTED = "122334";
    public static final String NOTIFICATION_WEBHANGUP = "com.britevan.rapidresponzcph.Services.notificationwebhangup";



    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        start();
        // START_NOT_STICKY means that if the system kills the service, it is not recreated until
        // another start command arrives, so the socket stays down until then.
        return Service.START_NOT_STICKY;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Calls stop after super.onDestroy, so the disconnect is only queued onto the connection
        // thread and may still be pending when this method returns.
        stop();
    }

    @Override
    public void onLowMemory() {
        Log.e("TiaMD ", "TASK onLowMemory");

        super.onLowMemory();
    }


    @Override
    public void onTrimMemory(int level) {
        Log.e("TiaMD ", "TASK onTrimMemory " + level);

        super.onTrimMemory(level);
    }
    public void start() {
        Log.d("TiaMD ", "Start Service");
        // Returning early while active makes repeated start commands harmless.
        if (mActive)
            return;
        mActive = true;
        // A thread whose looper has quit after stop is no longer alive, so a later start builds a
        // fresh thread and handler.
        if (mThread == null || !mThread.isAlive()) {
            mThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // The Looper must be prepared before the Handler is constructed, because the
                    // Handler binds to the Looper of the thread that creates it.
                    Looper.prepare();
                    mTHandler = new Handler();
                    // The connection is made before loop() is entered. The thread then stays
                    // inside loop() until stop asks it to quit.
                    initConnection();
                    Looper.loop();
                }
            });
            mThread.start();
        }
    }

    public static Context getContext() {
        return TiaPerpheralApp.getAppContext();
    }

    /**
     * Stops the service, disconnects the socket on the connection thread and ends that thread.
     */

    public void stop() {
        Log.d("peripheralssocket", "Stop Service");
        // Clearing the flag lets a later start run again even if the disconnect below has not yet
        // executed.
        mActive = false;
        // If stop runs before the new thread has created its handler, nothing is posted, and that
        // thread keeps looping.
        if (mTHandler != null) {
            mTHandler.post(new Runnable() {

                @Override
                public void run() {
                    if (mConnection != null)
                        mConnection.disconnect();
                    // This runs on the connection thread, so myLooper() returns that thread's
                    // Looper, and quitting it ends loop() and lets the thread finish.
                    Looper.myLooper().quit();
                }
            });
        }
    }

    private void initConnection() {
        // The existing SocketConnection is kept and reused when the service starts again after a
        // stop.
        if (mConnection == null)
            mConnection = new SocketConnection();
        try {
            mConnection.connect();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public static void restartActivity(Context context, int delay) {
        // Force default
        if (delay == 0)
            delay = 1;

        Log.e("", "restarting app " + context.getPackageName());
        // Builds the launcher intent for this app's own package, which the pending intent below
        // will start.
        Intent restartIntent = context.getPackageManager()
                .getLaunchIntentForPackage(context.getPackageName());
        PendingIntent intent = PendingIntent.getActivity(
                context, 0,
                restartIntent, 16);
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // AlarmManager.RTC takes wall-clock time, so the trigger is System.currentTimeMillis()
        // plus the delay. The alarm is set before the process exits, so the relaunch is left to
        // the system.
        manager.set(AlarmManager.RTC, System.currentTimeMillis() + delay, intent);
        // Ends the whole process right away, including every service and thread in it.
        System.exit(2);
    }

}
