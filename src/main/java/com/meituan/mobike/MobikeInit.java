/*
 * Entry point for the host: it rejects a null context, then hands the application context and the
 * styling provider to Global for later use.
 */
package com.meituan.mobike;

import android.content.Context;

import com.meituan.mobike.util.Global;
import com.meituan.mobike.util.MobikeProvider;

public class MobikeInit {

    public static void init(Context context, MobikeProvider provider) {
        if (context == null) {
            throw new IllegalArgumentException("[Mobike SDK初始化] - Context is null");
        }
        Global.init(context.getApplicationContext(), provider);
    }

}
