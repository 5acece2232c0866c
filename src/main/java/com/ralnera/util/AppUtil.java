/*
 * Reads the device's Android release, manufacturer and model from Build, and writes debug log
 * lines under one fixed tag.
 */
package com.ralnera.util;

import android.os.Build;
import android.util.Log;

/**
 * 设备信息与日志
 */
public class AppUtil {
    private static final String TAG = "mpscard";

    public static void log(String msg) {
        Log.d(TAG, msg);
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getManufacturer() {
        return Build.MANUFACTURER;
    }

    public static String getModel() {
        return Build.MODEL;
    }
}
