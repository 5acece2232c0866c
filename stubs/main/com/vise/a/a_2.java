/*
 * Stand-in for the log helper of the face-detection library (com.vise.a.a_2): writes to logcat.
 */
package com.vise.a;

import android.util.Log;

public class a_2 {
    private static final String TAG = "ViseLog";

    public static void a(String msg) {
        Log.e(TAG, msg);
    }
}
