/*
 * Hosts a remote web page in a bridge-enabled WebView and supplies it with native scanning and
 * location. onCreate styles the title bar from the provider stored in Global, configures the
 * WebView, registers the two bridge handlers, loads the page, then starts location. Fixes from
 * last-known values and from the network and GPS listeners are written into Global, where the
 * location handler reads them when the page asks. Scan results and the return from location
 * settings arrive through onActivityResult, and permission answers arrive through
 * onRequestPermissionsResult. onDestroy unregisters the listeners and blanks the WebView when
 * location was started.
 */
package com.meituan.mobike.home;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.github.lzyzsd.jsbridge.DefaultHandler;
import com.meituan.mobike.R;
import com.meituan.mobike.handler.LocationHandler;
import com.meituan.mobike.handler.QRScanHandler;
import com.meituan.mobike.util.Global;
import com.meituan.mobike.util.MobikeProvider;
import com.meituan.mobike.widget.LocalBridgeWebView;

public class MobikeHomeActivity extends AppCompatActivity {

    private LocalBridgeWebView mWebView;
    private LocationHandler mSFGetLocationHandler;
    private QRScanHandler mQRScanHandler;
    private RelativeLayout mTitleLayout;
    private ImageView mBackIV;
    private TextView mTitleTV;

    /**
     * Request code shared with QRScanHandler, which launches the scanner with it; onActivityResult
     * matches it to route the result.
     */
    public static final int CODE_SCAN = 1002;

    /**
     * Starts the activity with an empty bundle and an intent restricted to the caller's own
     * package, so only this app's component resolves it.
     */
    public static void open(Context context) {
        Intent intent = new Intent(context, MobikeHomeActivity.class);
        Bundle bundle = new Bundle();
        intent.setPackage(context.getPackageName());
        intent.putExtras(bundle);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_jsb);

        init();

        // Location starts after the page begins loading; fixes go to Global, so they are ready
        // whenever the page later asks.
        initLocation();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mLM != null) {
            // Unregistering both listeners stops updates that would otherwise keep writing into
            // Global after the activity is gone.
            mLM.removeUpdates(gpsLocationListener);
            mLM.removeUpdates(netLocationListener);
            mLM = null;
            if (mWebView != null) {
                mWebView.stopLoading();
                // Loading a blank page after stopLoading replaces the remote page and halts its
                // scripts before the reference is dropped.
                mWebView.loadUrl("about:blank");
                mWebView = null;
            }
        }
    }

    private void init() {
        mTitleLayout = (RelativeLayout) findViewById(R.id.ll_title);
        mBackIV = (ImageView) findViewById(R.id.iv_back);
        mBackIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back arrow mirrors the back key: it walks the WebView's history first and
                // closes the activity only at the first page.
                if (mWebView.canGoBack()) {
                    mWebView.goBack();
                } else {
                    finish();
                }
            }
        });
        mTitleTV = (TextView) findViewById(R.id.tv_title);


        // Provider styling is optional. A zero resource, color or size keeps the layout default,
        // and any exception is swallowed (logged in debug), so a faulty provider cannot stop the
        // page from loading.
        try {
            MobikeProvider provider = Global.sProvider;
            if (provider != null) {
                if (provider.getBackgroundResource() != 0) {
                    mTitleLayout.setBackgroundResource(provider.getBackgroundResource());
                }

                if (provider.getBackImageResource() != 0) {
                    mBackIV.setImageResource(provider.getBackImageResource());
                }

                if (provider.getTextColor() != 0) {
                    mTitleTV.setTextColor(provider.getTextColor());
                }

                if (provider.getTextSize() != 0) {
                    mTitleTV.setTextSize(provider.getTextSize());
                }
            }
        } catch (Throwable e) {
            if (Global.isDebug()) {
                Log.e("mobike", Log.getStackTraceString(e));
            }
        }

        mWebView = (LocalBridgeWebView) findViewById(R.id.wv_jswebview);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setDomStorageEnabled(true);
        // The app cache limit is 8 MiB (1024 * 1024 * 8 = 8,388,608 bytes), stored under the
        // application's cache directory set below.
        mWebView.getSettings().setAppCacheMaxSize(1024 * 1024 * 8);
        mWebView.getSettings().setAllowFileAccess(true);
        mWebView.getSettings().setAppCacheEnabled(true);
        String appCacheDir = this.getApplication().getCacheDir().getAbsolutePath();
        mWebView.getSettings().setAppCachePath(appCacheDir);
        mWebView.getSettings().setDatabaseEnabled(true);
        // Messages from the page that name no registered handler go to the library's
        // DefaultHandler.
        mWebView.setDefaultHandler(new DefaultHandler());
        mWebView.setWebChromeClient(mWebChromeClient);

        // The page calls these by name. The scan handler is kept in a field because
        // onActivityResult must reach it later to deliver the result.
        mQRScanHandler = new QRScanHandler(this);
        mWebView.registerHandler("SFScanMobikeQRCode", mQRScanHandler);
        mSFGetLocationHandler = new LocationHandler(this);
        mWebView.registerHandler("SFGetLocation", mSFGetLocationHandler);

        // Loaded after the handlers are registered, so names the page calls at startup already
        // resolve.
        mWebView.loadUrl("https://h5.bikeshare.example/#/bike-map?platform=901");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK is forwarded; a cancelled scan never reaches the handler, so the page
        // gets no reply for it.
        if (requestCode == CODE_SCAN && RESULT_OK == resultCode) {
            if (mQRScanHandler != null) {
                mQRScanHandler.onCallBack(data.getStringExtra(CustomCaptureActivity.KEY_RESULT));
            }
        }
        // Back from the location settings with GPS on, location starts as it would have at launch.
        if (requestCode == 1315 && mLM.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            initLocation();
        }
    }

    /**
     * Returning false from each override leaves prompts, alerts and confirms to the default
     * WebView behaviour.
     */
    private WebChromeClient mWebChromeClient = new WebChromeClient() {
        @Override
        public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
            return false;
        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            return false;
        }

        @Override
        public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
            return false;
        }
    };

    /**
     * Request code for the fine-location permission prompt, matched in onRequestPermissionsResult.
     */
    private static final int LOCATION_CODE = 1;

    /**
     * Each fix from the network provider overwrites Global's location; whichever of the two
     * listeners reports last wins, with no accuracy comparison.
     */
    private final LocationListener netLocationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            if (location != null) {
                Global.setLocation(location);
            }
            if (Global.isDebug()) {
                Log.e("mobike", "net - onLocationChanged => " + (location == null ? "" : location.toString()));
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            if (Global.isDebug()) {
                Log.e("mobike", "net - onStatusChanged => " + provider);
            }
        }

        @Override
        public void onProviderEnabled(String provider) {
            if (Global.isDebug()) {
                Log.e("mobike", "net - onProviderEnabled => " + provider);
            }
        }

        @Override
        public void onProviderDisabled(String provider) {
            if (Global.isDebug()) {
                Log.e("mobike", "net - onProviderDisabled => " + provider);
            }
        }
    };

    /**
     * Same as the network listener but for GPS, writing to the same shared location.
     */
    private final LocationListener gpsLocationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            if (location != null) {
                Global.setLocation(location);
            }
            if (Global.isDebug()) {
                Log.e("mobike", "gps - onLocationChanged => " + (location == null ? "" : location.toString()));
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            if (Global.isDebug()) {
                Log.e("mobike", "gps - onStatusChanged => " + provider);
            }
        }

        @Override
        public void onProviderEnabled(String provider) {
            if (Global.isDebug()) {
                Log.e("mobike", "gps - onProviderEnabled => " + provider);
            }
        }

        @Override
        public void onProviderDisabled(String provider) {
            if (Global.isDebug()) {
                Log.e("mobike", "gps - onProviderDisabled => " + provider);
            }
        }
    };
    /**
     * Set by initLocation and cleared in onDestroy; getLocation reads it, so it runs only after
     * initLocation has assigned it.
     */
    private LocationManager mLM;

    private void initLocation() {
        mLM = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // With GPS off, this opens location settings and returns without requesting permission or
        // updates; onActivityResult starts again here once GPS is on.
        if (!mLM.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            Log.e("mobike", "系统检测到未开启GPS定位服务");
            Toast.makeText(this, "系统检测到未开启GPS定位服务", Toast.LENGTH_SHORT).show();

            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            // 1315 is the request code that onActivityResult checks on return from the settings
            // screen.
            startActivityForResult(intent, 1315);

            return;
        }

        // Only fine location is requested here, although getLocation proceeds when either fine or
        // coarse is granted.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            Log.e("mobike", "没有定位权限,尝试申请");
            // The answer arrives asynchronously in onRequestPermissionsResult, which calls
            // getLocation when the permission is granted.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, LOCATION_CODE);
        } else {
            getLocation();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (Global.isDebug()) {
            Log.e("mobike", "是否有上一个页面:" + mWebView.canGoBack());
        }
        // Back goes through the WebView history first; at the first page the default handling
        // closes the activity.
        if (mWebView.canGoBack() && keyCode == KeyEvent.KEYCODE_BACK) {
            mWebView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case LOCATION_CODE:
                // An empty grantResults array, as when the request is interrupted, counts as a
                // denial.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    //已授予权限，开始定位
                    getLocation();
                } else {
                    //权限拒绝
                    Toast.makeText(this, "定位权限被禁止，相关地图功能无法使用！", Toast.LENGTH_LONG).show();
                }
                break;
        }
    }

    private void getLocation() {
        // Returns without any fix or updates when neither fine nor coarse permission is held.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        // GPS's last fix is preferred over the network's when both exist. Whichever is chosen
        // seeds Global, so the page has a position before the first listener callback.
        Location netLocation = mLM.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        Location gpsLocation = mLM.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        Location mLocation = null;
        if (gpsLocation != null) {
            mLocation = gpsLocation;
        } else if (netLocation != null) {
            mLocation = netLocation;
        }

        if (mLocation != null) {
            Global.setLocation(mLocation);
            Log.e("mobike", "getLastKnownLocation => " + mLocation.toString());
        }

        // Asks each provider for updates with a minimum interval of 2000 ms and a minimum distance
        // of 5 meters; both listeners write into Global.
        mLM.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 2000L, 5.0F, netLocationListener);
        mLM.requestLocationUpdates(LocationManager.GPS_PROVIDER, 2000L, 5.0F, gpsLocationListener);
    }

}
