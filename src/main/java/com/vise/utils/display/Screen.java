/*
 * Holds static default screen width, height and factor values, and reads the actual screen height
 * in pixels from the display metrics.
 */
package com.vise.utils.display;

import android.content.Context;

public class Screen {

    public static int screenWidth = 720;
    public static int screenHeight = 1280;
    public static int factor = 2;

    public static int getScreenHeight(Context context) {
        return DisplayMetricsUtils.getDisplayMetrics(context).heightPixels;
    }
}
