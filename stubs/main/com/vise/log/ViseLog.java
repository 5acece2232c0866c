/*
 * Stand-in for the log helper of the face-detection library: writes to logcat.
 */
package com.vise.log;

import android.util.Log;

public class ViseLog {
    private static final String TAG = "ViseLog";

    public static void e(String msg) {
        Log.e(TAG, msg);
    }
}
