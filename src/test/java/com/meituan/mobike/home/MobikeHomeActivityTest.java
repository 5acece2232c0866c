/*
 * Drives the home activity under Robolectric and checks its title bar, the replies it sends
 * through its web view bridge, its location answers and its scanner round trip. Each test calls
 * open, which starts the activity the way the library launches it. Bridge messages go to the web
 * view client as jsbridge URLs. The reply is read back from the last javascript URL the web view
 * loaded, so a reply counts only while it is the latest load and carries the matching id.
 */
package com.meituan.mobike.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.zxing.client.mobike.CaptureActivityTest;
import com.meituan.mobike.MobikeInit;
import com.meituan.mobike.R;
import com.meituan.mobike.util.Global;
import com.meituan.mobike.util.MobikeProvider;
import com.prinolix.qrcode.neimeng.huhehaote.Launcher;
import com.prinolix.qrcode.neimeng.huhehaote.devices.CameraDevice;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MobikeHomeActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);

    @Before
    public void host() throws Exception {
        // Grants every permission the manifest requests and turns GPS and network location on; a
        // test that wants either off must change it after this has run.
        Launcher.host(app);
    }

    /**
     * The provider goes to the library before the activity exists, and the activity is built from
     * the intent that the static open started, so the launch path under test is the library's own.
     */
    private MobikeHomeActivity open(MobikeProvider provider) {
        MobikeInit.init(app, provider);
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        MobikeHomeActivity.open(caller);
        // getNextStartedActivity takes the intent off the caller's queue, so each call to open
        // yields a separate activity.
        return Robolectric.buildActivity(MobikeHomeActivity.class, shadowOf(caller).getNextStartedActivity()).setup().get();
    }

    /** The page sends a bridge message; returns the reply to it, if one came. */
    private static String send(Activity home, String handler, int id) throws Exception {
        WebView web = home.findViewById(R.id.wv_jswebview);
        // The data parameter is the URL-encoded empty JSON object, so handlers receive {}; the id
        // in the query is what the reply must echo.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
                "jsbridge://message/" + handler + "?id=" + id + "&data=%7B%7D");
        return reply(home, id);
    }

    /**
     * Reads a reply as JavaScript arguments: the text after the call prefix, minus the final
     * parenthesis, is wrapped in brackets and parsed as a JSON array. For
     * javascript:JsBridge.reply(3,"{}") that gives [3,"{}"], so element 0 is the id and element 1
     * the data; any other last URL or another id gives null.
     */
    private static String reply(Activity home, int id) throws Exception {
        String url = shadowOf((WebView) home.findViewById(R.id.wv_jswebview)).getLastLoadedUrl();
        String call = "javascript:JsBridge.reply(";
        if (!url.startsWith(call)) {
            return null;
        }
        JSONArray args = new JSONArray("[" + url.substring(call.length(), url.length() - 1) + "]");
        // getString turns a numeric id into text, so the comparison holds whether the id was sent
        // quoted or not.
        return args.getString(0).equals(String.valueOf(id)) ? args.getString(1) : null;
    }

    @Test
    public void showsTheTitleBarStyledByTheProviderAndThePage() {
        MobikeHomeActivity home = open(new MobikeProvider() {
            public int getTextColor() { return Color.YELLOW; }
            public int getBackgroundResource() { return R.color.corner; }
        });
        TextView title = home.findViewById(R.id.tv_title);
        assertEquals(Color.YELLOW, title.getCurrentTextColor());
        assertEquals(18f, title.getTextSize(), 0.01f); // 0 keeps the layout's size
        assertEquals(app.getColor(R.color.corner), ((ColorDrawable) home.findViewById(R.id.ll_title).getBackground()).getColor());
        WebView web = home.findViewById(R.id.wv_jswebview);
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("https://"));

        // With web history the back button steps the web view back and keeps the activity; with
        // none, the same click finishes it.
        shadowOf(web).setCanGoBack(true);
        home.findViewById(R.id.iv_back).performClick();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(home.isFinishing());
        shadowOf(web).setCanGoBack(false);
        home.findViewById(R.id.iv_back).performClick();
        assertTrue(home.isFinishing());
    }

    @Test
    public void answersTheLocationWithTheDefaultThenWithTheFix() throws Exception {
        MobikeHomeActivity home = open(null);
        JSONObject location = new JSONObject(send(home, "SFGetLocation", 1));
        assertEquals(Global.DEFAULT_LATITUDE, location.getDouble("latitude"), 0);
        assertEquals(Global.DEFAULT_LONGITUDE, location.getDouble("longitude"), 0);

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(40.84);
        fix.setLongitude(111.75);
        shadowOf(locationManager).simulateLocation(fix);
        // A never-true condition just lets the looper and the app threads run for 100 ms so the
        // simulated fix reaches the activity; the new id 2 keeps the earlier reply from matching.
        Launcher.runUntil(() -> false, 100);
        location = new JSONObject(send(home, "SFGetLocation", 2));
        assertEquals(40.84, location.getDouble("latitude"), 1e-9);
        assertEquals(111.75, location.getDouble("longitude"), 1e-9);
    }

    @Test
    public void withoutGpsOrPermissionTheUserIsTold() {
        // GPS is switched off after host turned it on, so opening the activity shows the toast and
        // starts the location settings screen for a result.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        MobikeHomeActivity home = open(null);
        assertEquals("系统检测到未开启GPS定位服务", ShadowToast.getTextOfLatestToast());
        ShadowActivity.IntentForResult settings = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.intent.getAction());

        // GPS turned on in the settings: back here, the location updates start
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Turning GPS on by itself registers nothing; the settings result, even RESULT_CANCELED,
        // is what makes the activity request updates.
        assertTrue(shadowOf(locationManager).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
        shadowOf(home).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        assertFalse(shadowOf(locationManager).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());

        // A second activity is opened with fine location denied, and the denial is handed to it
        // directly with request code 1.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        home = open(null);
        home.onRequestPermissionsResult(1, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("定位权限被禁止，相关地图功能无法使用！", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aScanRequestOpensTheScannerAndTheCodeGoesBackToThePage() throws Exception {
        MobikeHomeActivity home = open(null);
        CameraDevice.scene(CaptureActivityTest.qr("A1"));
        assertNull(send(home, "SFScanMobikeQRCode", 3));
        ShadowActivity.IntentForResult scan = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(CustomCaptureActivity.class.getName(), scan.intent.getComponent().getClassName());
        CustomCaptureActivity scanner = CaptureActivityTest.scanner(CustomCaptureActivity.class, scan.intent);
        // The scanner decodes the QR scene holding A1 and finishes itself within 5 s; its result
        // code and intent then go to the home activity, which replies to message 3.
        assertTrue(Launcher.runUntil(scanner::isFinishing, 5000));
        shadowOf(home).receiveResult(scan.intent, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        assertEquals("{\"bikeCodeResult\":\"A1\"}", reply(home, 3));

        // Back in the scanner: the page gets no reply.
        CameraDevice.scene(null);
        send(home, "SFScanMobikeQRCode", 4);
        scan = shadowOf(home).getNextStartedActivityForResult();
        scanner = CaptureActivityTest.scanner(CustomCaptureActivity.class, scan.intent);
        // With an empty scene nothing is decoded, so the back key finishes the scanner; its result
        // produces no reply, and the last load is still the reply to message 3.
        scanner.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(scanner.isFinishing());
        shadowOf(home).receiveResult(scan.intent, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        assertNull(reply(home, 4));
        assertEquals("{\"bikeCodeResult\":\"A1\"}", reply(home, 3));
    }
}
