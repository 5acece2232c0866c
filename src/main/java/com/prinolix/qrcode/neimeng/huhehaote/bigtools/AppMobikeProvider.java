/*
 * Supplies the bike-map page's title bar with the app's text size, white text and theme
 * background.
 */
package com.prinolix.qrcode.neimeng.huhehaote.bigtools;

import android.content.Context;
import android.support.v4.content.ContextCompat;

import com.meituan.mobike.util.MobikeProvider;
import com.prinolix.qrcode.neimeng.huhehaote.R;

/**
 * The bike-map page's title bar in the app's own title style.
 */
public class AppMobikeProvider extends MobikeProvider {
    private final Context context;

    public AppMobikeProvider(Context context) {
        // The application context is kept, so an activity passed in (as ActivityMain does) isn't
        // held by this provider.
        this.context = context.getApplicationContext();
    }

    @Override
    public float getTextSize() {
        return 18;
    }

    @Override
    public int getTextColor() {
        return ContextCompat.getColor(context, R.color.white);
    }

    @Override
    public int getBackgroundResource() {
        // This returns a resource id, unlike getTextColor, which resolves a color value.
        return R.color.app_theme;
    }
}
