/*
 * Answers the web page's location request with the latest fix stored in Global, or with fixed
 * default coordinates when none has arrived yet. The coordinates are wrapped in a PLocatioin,
 * serialized with Global's Gson instance and passed back synchronously through the bridge
 * callback. In debug mode the incoming data and the reply are logged and toasted.
 */
package com.meituan.mobike.handler;

import android.content.Context;
import android.location.Location;
import android.util.Log;
import android.widget.Toast;

import com.github.lzyzsd.jsbridge.BridgeHandler;
import com.github.lzyzsd.jsbridge.CallBackFunction;
import com.meituan.mobike.entity.PLocatioin;
import com.meituan.mobike.util.Global;

public class LocationHandler implements BridgeHandler {

    public Context context;
    public CallBackFunction function;

    public LocationHandler(Context context) {
        this.context = context;
    }

    @Override
    public void handler(String data, CallBackFunction function) {
        Location mLocation = Global.getLocation();

        // These defaults are used until the home activity's listeners or last-known lookup have
        // stored a fix, so the page always receives numbers rather than no reply.
        double longitude = Global.DEFAULT_LONGITUDE;
        double latitude = Global.DEFAULT_LATITUDE;

        if (mLocation != null) {
            longitude = mLocation.getLongitude();
            latitude = mLocation.getLatitude();
        }

        PLocatioin mPLocatioin = new PLocatioin(longitude, latitude);

        String callback = Global.getGson().toJson(mPLocatioin);

        if (Global.isDebug()) {
            Log.e("mobike", "LocationHandler - handler => " + data);
            Toast.makeText(context, "LocationHandler - handler => " + data, Toast.LENGTH_SHORT).show();
        }

        function.onCallBack(callback);

        if (Global.isDebug()) {
            Log.e("mobike", "LocationHandler - onCallBack => " + callback);
            Toast.makeText(context, "QRScanHandler - onCallBack => " + callback, Toast.LENGTH_SHORT).show();
        }
    }
}
