/*
 * Supplies optional display settings (text size, text colour and two drawable resources); all four
 * return 0 unless a subclass overrides them.
 */
package com.meituan.mobike.util;

import android.support.annotation.ColorInt;
import android.support.annotation.DrawableRes;

public abstract class MobikeProvider {
    public float getTextSize() {
        return 0;
    }

    @ColorInt
    public int getTextColor() {
        return 0;
    }

    @DrawableRes
    public int getBackImageResource() {
        return 0;
    }

    @DrawableRes
    public int getBackgroundResource() {
        return 0;
    }
}
