/*
 * Decides whether READ_PHONE_STATE is usable by combining the runtime-permission grant with its
 * AppOps mode, and reads the results of a permission request. checkPermissions is true only when
 * both checks pass, and the AppOps side answers true whenever it cannot tell.
 */
package com.meituan.mobike.util;

import android.Manifest;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Process;
import android.support.v4.content.ContextCompat;

public class PermissionUtil {
    private static boolean dialogIsShow;

    public static final String[] requestPermissions = new String[]{
            Manifest.permission.READ_PHONE_STATE};

    /**
     * 检测是否所有的权限都已经授权
     *
     * @param context
     * @return
     */
    public static boolean checkPermissions(Context context) {
        if (context == null) {
            return false;
        }
        // Short-circuits, so checkOps runs only after the runtime grant is seen.
        return ContextCompat.checkSelfPermission(context,
                Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED && checkOps(context);
    }

    /**
     * 确认第一次的权限申请结果是否通过
     *
     * @param grantResult
     * @return
     */
    public static boolean verfyResult(int[] grantResult) {
        // An empty array, as from an interrupted request, counts as granted.
        for (int i : grantResult) {
            if (i == PackageManager.PERMISSION_DENIED) {
                return false;
            }
        }
        return true;
    }

    /**
     * 检查Android 6.0以上读取手机状态的AppOps权限是否开启
     *
     * @param context
     * @return
     */
    private static boolean checkOps(Context context) {
        try {
            // Below API 23 permissionToOp does not exist, so the AppOps step is skipped and counts
            // as passed.
            if (Build.VERSION.SDK_INT >= 23) {
                AppOpsManager manager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
                String op = AppOpsManager.permissionToOp(Manifest.permission.READ_PHONE_STATE);
                if (op == null) {
                    return true;
                }
                // checkOpNoThrow returns a mode instead of throwing; only MODE_ALLOWED passes, and
                // any other mode fails.
                return manager.checkOpNoThrow(op, Process.myUid(), context.getPackageName()) == AppOpsManager.MODE_ALLOWED;
            }
        } catch (Exception e) {
        }
        return true;
    }

    private static void checkLocationPermission(Context context) {
        if (Global.isLocServiceEnable(context)) {
            Global.checkOp(context, 2, AppOpsManager.OPSTR_FINE_LOCATION);
            Global.checkOp(context, 1, AppOpsManager.OPSTR_FINE_LOCATION);
        }
    }
}
