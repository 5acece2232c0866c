/*
 * Holds process-wide state set through init (an application Context and a MobikeProvider), plus a
 * shared Gson and default coordinates. Saving and reading the location goes through SpUtils with
 * the stored Context, so init must run before those calls. The other static helpers take their own
 * Context. One reports whether GPS or network location is on, one reads an AppOps mode, and one
 * tests whether an Intent resolves to an activity of this app.
 */
package com.meituan.mobike.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Build;
import android.support.v4.app.AppOpsManagerCompat;

import com.google.gson.Gson;

import java.lang.reflect.Method;
import java.util.List;

/**
 * description:全局变量类
 */
public class Global {
    public static final String URL = "https://h5.citybike.example/#/citybike-map?platform=901";
    public static final String TAG = "mobike";
    @SuppressLint("StaticFieldLeak")
    public static Context sContext;
    /**
     * Only the two-argument init sets this; the one-argument init leaves any earlier provider in
     * place.
     */
    public static MobikeProvider sProvider;
    public static Gson SGson = new Gson();
    /**
     * Same values as the string defaults SpUtils.getLocation returns when no location has been
     * saved.
     */
    public static double DEFAULT_LATITUDE = 40.008732;
    public static double DEFAULT_LONGITUDE = 116.488669;

    public static void init(Context context, MobikeProvider provider) {
        sContext = context;
        sProvider = provider;
    }

    public static void init(Context context) {
        sContext = context;
    }

    public static Context getContext() {
        return sContext;
    }

    public static Gson getGson() {
        return SGson;
    }

    public static void setLocation(Location location) {
        // A null Location is ignored, so earlier saved coordinates stay; the String overload has
        // no such check and hands its values straight to SpUtils.
        if (location == null) {
            return;
        }
        SpUtils.setLocation(sContext, location);
    }

    public static void setLocation(String lat, String lon) {
        SpUtils.setLocation(sContext, lat, lon);
    }

    public static Location getLocation() {
        // Never null, because SpUtils builds a new Location on each call and falls back to default
        // strings when nothing is stored.
        return SpUtils.getLocation(sContext);
    }

    public static boolean isLocServiceEnable(Context context) {
        // Any Throwable, such as from a null context or manager, yields false instead of
        // propagating.
        try {
            LocationManager locationManager
                    = (LocationManager) context
                    .getSystemService(Context.LOCATION_SERVICE);
            boolean gps = locationManager
                    .isProviderEnabled(android.location.LocationManager.GPS_PROVIDER);
            boolean network = locationManager
                    .isProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER);
            // Either provider being enabled is enough for true.
            return gps || network;
        } catch (Throwable e) {
        }
        return false;
    }

    /**
     * 检查指定的AppOps权限状态，反射失败时在Android 6.0以上用AppOpsManagerCompat检测
     *
     * @param context
     * @return
     */
    public static int checkOp(Context context, int op, String opStr) {
        // Returns the AppOps mode for op, or -1 below API 19 or when reflection fails below API
        // 23. op and opStr must name the same operation, since the reflective path uses the int code
        // and the fallback uses the string name.
        if (Build.VERSION.SDK_INT >= 19) {
            Object manager = context.getSystemService(Context.APP_OPS_SERVICE);
            Class managerClass = manager.getClass();
            Class[] parameterTypes = new Class[3];
            parameterTypes[0] = Integer.TYPE;
            parameterTypes[1] = Integer.TYPE;
            parameterTypes[2] = String.class;
            Method method;
            try {
                // getDeclaredMethod sees only methods declared on the manager's runtime class
                // itself; if none matches (int, int, String), control lands in the catch.
                method = managerClass.getDeclaredMethod("checkOp", parameterTypes);
                Object[] args = new Object[3];
                args[0] = op;
                // Outside a binder transaction this is the calling process's own uid, so the check
                // normally concerns this app.
                args[1] = Binder.getCallingUid();
                args[2] = context.getPackageName();
                return (Integer) method.invoke(manager, args);
            } catch (Exception e) {
                e.printStackTrace();
                // 反射失败时根据Android版本来处理
                if (Build.VERSION.SDK_INT >= 23) {
                    // noteOp also records the operation rather than only reading its mode, and it
                    // uses the uid from this app's ApplicationInfo.
                    return AppOpsManagerCompat.noteOp(context, opStr, context.getApplicationInfo().uid, context.getPackageName());
                }
                return -1;
            }
        }
        return -1;
    }

    /**
     * 判断Intent是否可用
     *
     * @param context
     * @param intent
     * @return
     */
    public static boolean isIntentAvaileble(Context context, Intent intent) {
        // Stays false unless some resolving activity belongs to this app's own package; other
        // apps' activities don't count, and any exception also gives false.
        boolean isAvaileble = false;
        try {
            String packageName = context.getPackageName();
            List<ResolveInfo> resolveInfoList = context.getPackageManager().queryIntentActivities(intent, 0);
            if (resolveInfoList != null) {
                for (int i = 0, l = resolveInfoList.size(); i < l; ++i) {
                    ResolveInfo resolveInfo = resolveInfoList.get(i);
                    if (packageName.equals(resolveInfo.activityInfo.packageName)) {
                        isAvaileble = true;
                        break;
                    }
                }
            }
        } catch (Exception e) {
        }
        return isAvaileble;
    }

    public static boolean isDebug() {
        return false;
    }
}
