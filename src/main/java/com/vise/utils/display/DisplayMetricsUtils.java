/*
 * Returns the display metrics of a context's resources, which Screen uses to read the screen
 * height.
 */
package com.vise.utils.display;

import android.content.Context;
import android.util.DisplayMetrics;

public class DisplayMetricsUtils {

    public static DisplayMetrics getDisplayMetrics(Context context) {
        return context.getResources().getDisplayMetrics();
    }

}
