/*
 * Wraps SharedPreferences. The typed put/get pairs use the key both as the preferences file name
 * and as the entry key, so each value lives in its own file, and putList stores a list as a JSON
 * string the same way. The location is kept as two strings in one shared file, written by either
 * setLocation overload and read back by getLocation.
 */
package com.meituan.mobike.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;

import com.google.gson.Gson;

import java.util.List;

public class SpUtils {
    private static final String FILE_MOBIKE = "mobike";
    public static final String KEY_LATITUDE = "lat";
    public static final String KEY_LONGITUDE = "lon";

    /**
     * Writes with apply, so reads see the value at once while the disk write happens
     * asynchronously.
     */
    public static void putKeyInt(Context context, String key, int value) {
        context.getSharedPreferences(key, Context.MODE_PRIVATE)
                .edit()
                .putInt(key, value)
                .apply();
    }

    /**
     * Reads the file named after the key, matching putKeyInt; a missing entry returns defValue.
     */
    public static int getKeyInt(Context context, String key, int defValue) {
        return context.getSharedPreferences(key, Context.MODE_PRIVATE).getInt(key, defValue);
    }

    public static void putKeyLong(Context context, String key, long value) {
        context.getSharedPreferences(key, Context.MODE_PRIVATE)
                .edit()
                .putLong(key, value)
                .apply();
    }

    public static long getKeyLong(Context context, String key, long defValue) {
        return context.getSharedPreferences(key, Context.MODE_PRIVATE).getLong(key, defValue);
    }

    public static void putKeyBoolean(Context context, String key, boolean value) {
        context.getSharedPreferences(key, Context.MODE_PRIVATE)
                .edit()
                .putBoolean(key, value)
                .apply();
    }

    public static boolean getKeyBoolean(Context context, String key, boolean defValue) {
        return context.getSharedPreferences(key, Context.MODE_PRIVATE).getBoolean(key, defValue);
    }

    public static void putKeyString(Context context, String key, String value) {
        context.getSharedPreferences(key, Context.MODE_PRIVATE)
                .edit()
                .putString(key, value)
                .apply();
    }

    public static String getKeyString(Context context, String key, String defValue) {
        return context.getSharedPreferences(key, Context.MODE_PRIVATE).getString(key, defValue);
    }

    /**
     * Uses a fresh Gson rather than Global's shared one, and stores the JSON text under key in the
     * file named key.
     */
    public static <T> void putList(Context context, String key, List<T> list) {
        SharedPreferences sp = context.getSharedPreferences(key, Context.MODE_PRIVATE);
        Gson gson = new Gson();
        String strJson = gson.toJson(list);
        sp.edit().putString(key, strJson).apply();
    }


    public static void setLocation(Context context, String lat, String lon) {
        // Both coordinates go through one editor and one apply, so they are committed together.
        SharedPreferences.Editor editor = context.getSharedPreferences(FILE_MOBIKE, Context.MODE_PRIVATE).edit();
        editor.putString(KEY_LATITUDE, lat);
        editor.putString(KEY_LONGITUDE, lon);
        editor.apply();
    }

    public static void setLocation(Context context, Location location) {
        SharedPreferences.Editor editor = context.getSharedPreferences(FILE_MOBIKE, Context.MODE_PRIVATE).edit();
        // Doubles become text by concatenation; for example, latitude 40.008732 is stored as
        // "40.008732", which getLocation parses back with Double.valueOf.
        editor.putString(KEY_LATITUDE, location.getLatitude() + "");
        editor.putString(KEY_LONGITUDE, location.getLongitude() + "");
        editor.apply();
    }

    public static Location getLocation(Context context) {
        SharedPreferences sp = context.getSharedPreferences(FILE_MOBIKE, Context.MODE_PRIVATE);
        // These defaults equal Global.DEFAULT_LATITUDE and DEFAULT_LONGITUDE and apply when no
        // location has been saved.
        String lat = sp.getString(KEY_LATITUDE, "40.008732");
        String lon = sp.getString(KEY_LONGITUDE, "116.488669");
        Location location = new Location("");
        // A stored string that is not a number is swallowed. A bad latitude leaves both fields at
        // Location's 0.0 default, while a bad longitude leaves only the longitude unset.
        try {
            location.setLatitude(Double.valueOf(lat));
            location.setLongitude(Double.valueOf(lon));
        } catch (Exception e) {
        }
        return location;
    }
}
