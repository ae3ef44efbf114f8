/*
 * Groups unrelated static helpers for the app's screens and services; the class has no fields, so
 * no call depends on an earlier one. Helpers that take no Context reach the application context
 * through TiaPerpheralApp, so they can run from code without an activity. The card date helpers
 * work on fixed character positions instead of parsing.
 */
package com.britevan.oni.utilities;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;

import com.britevan.oni.app.TiaPerpheralApp;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

public final class Utils {

    /**
     * Single-method test used by filter; true keeps the item.
     */
    public interface Predicate<T> {
        boolean apply(T t);
    }

    private Utils() {
    }

    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // Only when the app's own package is not found; callers get an empty name instead of
            // an exception.
            return "";
        }
    }

    public static String getMimeType(String url) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        // The lookup gives null for extensions the platform does not know.
        return extension == null ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
    }

    public static boolean isNetworkOnline(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        // False when there is no connectivity service or no active network.
        return info != null && info.isConnected();
    }

    public static void playNotificationSoundVibrate() {
        Context context = TiaPerpheralApp.getAppContext();
        Ringtone ringtone = RingtoneManager.getRingtone(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        if (ringtone != null) {
            ringtone.play();
        }
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null) {
            // Vibrates for 500 milliseconds while the sound, if any, plays.
            vibrator.vibrate(500);
        }
    }

    /**
     * Reformats a date; text that does not match inPattern is returned as it is.
     */
    public static String convertDate(String inPattern, String date, String outPattern) {
        // Parsing and formatting both use the device zone, so only the layout changes.
        return convert(inPattern, date, outPattern, TimeZone.getDefault());
    }

    /**
     * Reads a UTC date and writes it in the device's time zone.
     */
    public static String convertDateZone(String inPattern, String date, String outPattern) {
        // Only the parser is set to UTC; the output formatter keeps the device zone, so on a
        // device at UTC+7 a time of 10:00:00 comes out as 17:00:00.
        return convert(inPattern, date, outPattern, TimeZone.getTimeZone("UTC"));
    }

    public static String convertTimeZone(String date) {
        // Same pattern on both sides, so only the clock shifts from UTC to the device zone.
        return convertDateZone("yyyy-MM-dd HH:mm:ss", date, "yyyy-MM-dd HH:mm:ss");
    }

    private static String convert(String inPattern, String date, String outPattern, TimeZone inZone) {
        // English locale keeps digits and month names the same whatever language the device uses.
        SimpleDateFormat in = new SimpleDateFormat(inPattern, Locale.ENGLISH);
        in.setTimeZone(inZone);
        try {
            return new SimpleDateFormat(outPattern, Locale.ENGLISH).format(in.parse(date));
        } catch (ParseException | NullPointerException e) {
            // A null date also lands here and comes back as null.
            return date;
        }
    }

    /**
     * A card date "yyyyMMdd" in the Buddhist era as the server takes it: "yyyy-MM-dd", Gregorian.
     */
    public static String getSeparateDate(String cardDate) {
        // Shorter or null input passes through untouched; characters past the eighth are ignored.
        if (cardDate == null || cardDate.length() < 8) {
            return cardDate;
        }
        // Expects digits in the first four characters; for example 2543 becomes 2000, while month
        // and day are copied as they are.
        int year = Integer.parseInt(cardDate.substring(0, 4)) - 543;
        return year + "-" + cardDate.substring(4, 6) + "-" + cardDate.substring(6, 8);
    }

    /**
     * A card date "yyyyMMdd" shown as on the card: "dd/MM/yyyy", Buddhist era.
     */
    public static String getThaiSeparateDate(String cardDate) {
        if (cardDate == null || cardDate.length() < 8) {
            return cardDate;
        }
        // Only the order and separators change; the year keeps its era, so 2543 stays 2543.
        return cardDate.substring(6, 8) + "/" + cardDate.substring(4, 6) + "/" + cardDate.substring(0, 4);
    }

    public static String getCurrentDate() {
        // Device time zone, 24-hour clock.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(new Date());
    }

    /**
     * True when the new reading is later than the stored one.
     */
    public static boolean checkDate(Date newDate, Date storedDate) {
        // Equal times give false, so a reading with the same timestamp is not treated as newer.
        return newDate.after(storedDate);
    }

    public static MultipartBody.Part prepareFilePart(String partName, String filePath) {
        File file = new File(filePath);
        // The body reads the file when the request is written, so the path must still exist then;
        // the upload name is the path's last segment.
        RequestBody requestFile = RequestBody.create(MediaType.parse("multipart/form-data"), file);
        return MultipartBody.Part.createFormData(partName, file.getName(), requestFile);
    }

    public static <T> Collection<T> filter(Collection<T> items, Predicate<T> predicate) {
        // A new list in the input's iteration order; the input collection is not changed.
        ArrayList<T> result = new ArrayList<>();
        for (T item : items) {
            if (predicate.apply(item)) {
                result.add(item);
            }
        }
        return result;
    }

    public static void hideSoftKeyboard(Activity activity) {
        View view = activity.getCurrentFocus();
        // With nothing focused there is no window token, and the keyboard is left as is.
        if (view != null) {
            InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static void cancelAllNotifications() {
        NotificationManager manager = (NotificationManager) TiaPerpheralApp.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.cancelAll();
        }
    }

    public static void askForPermissions(Activity activity) {
        // Request code 1; the result goes to the activity's own onRequestPermissionsResult.
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
    }

    public static void showLocationSettingsAlert(Activity activity) {
        LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // The dialog appears only when both providers are off; either one on, or no location
        // service, shows nothing.
        if (manager == null || manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            return;
        }
        // The positive button opens the system location settings; cancel just dismisses.
        new AlertDialog.Builder(activity)
                .setTitle("Location")
                .setMessage("Location is off. Turn it on in settings?")
                .setPositiveButton("Settings", (dialog, which) ->
                        activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)))
                .setNegativeButton("Cancel", null)
                .show();
    }
}
