/*
 * Bridges a page's scan request to the capture activity and relays the decoded text back later.
 * handler stores the callback and launches the scanner. The hosting activity then calls onCallBack
 * with the result, which is wrapped in a JSON object under bikeCodeResult and sent through the
 * stored callback.
 */
package com.meituan.mobike.handler;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.github.lzyzsd.jsbridge.BridgeHandler;
import com.github.lzyzsd.jsbridge.CallBackFunction;
import com.google.gson.JsonObject;
import com.meituan.mobike.home.CustomCaptureActivity;
import com.meituan.mobike.home.MobikeHomeActivity;
import com.meituan.mobike.util.Global;

public class QRScanHandler implements BridgeHandler {

    public Context context;
    public CallBackFunction function;

    public QRScanHandler(Context context) {
        this.context = context;
    }

    @Override
    public void handler(String data, CallBackFunction function) {
        // Kept so that onCallBack, which runs later from the activity result, can answer this
        // request; a newer request replaces it.
        this.function = function;

        // The launcher casts context to Activity, so this handler must be constructed with an
        // Activity.
        CustomCaptureActivity.startActivityForResult(context, MobikeHomeActivity.CODE_SCAN);

        if (Global.isDebug()) {
            Log.e("mobike", "QRScanHandler - handler => " + data);
            Toast.makeText(context, "QRScanHandler - handler => " + data, Toast.LENGTH_SHORT).show();
        }
    }

    public void onCallBack(String result) {
        // Null becomes an empty string so the JSON property is still a string.
        if (result == null) {
            result = "";
        }

        JsonObject responseData = new JsonObject();

        responseData.addProperty("bikeCodeResult", result);

        String callback = responseData.toString();

        if(function != null){
            function.onCallBack(callback);
        }

        if (Global.isDebug()) {
            Log.e("mobike", "QRScanHandler - onCallBack => " + callback);
            Toast.makeText(context, "QRScanHandler - onCallBack => " + callback, Toast.LENGTH_SHORT).show();
        }
    }
}
