/*
 * Runs one activity of the app inside Robolectric from the command line and reports what it shows;
 * it also prepares the shared environment that the screen tests use. main passes the chosen screen
 * through a system property and has JUnit run the inner Run class. Run prepares the application,
 * resolves and builds the activity, creates its surfaces and lets it run for two seconds. It then
 * prints the visible views, any showing dialog and the latest toast, and draws the window into a
 * PNG.
 */
package com.prinolix.qrcode.neimeng.huhehaote;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.prinolix.qrcode.neimeng.huhehaote.backend.BackendServer;
import com.prinolix.qrcode.neimeng.huhehaote.devices.CameraDevice;
import com.ralnera.standin.BleCardStandIn;
import com.ralnera.standin.CardServer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: runs the app under Robolectric, the host, as a phone would run it.
 * {@code mvn -q test-compile exec:exec@start -Dscreen=<activity class>[ <data URI>] [-Dscene=<image>]
 * [-Dfaces=left,top,right,bottom;...]}
 * Not a test; its inner class is run by JUnit only to get Robolectric's sandbox.
 */
public class Launcher {

    public static void main(String[] args) {
        // The arguments are joined with spaces, so the activity class and an optional data URI
        // arrive as one string that Run splits at the first whitespace.
        System.setProperty("launcher.screen", String.join(" ", args).trim());
        System.setProperty("java.awt.headless", "true");
        // JUnitCore is used so that the Robolectric runner builds its sandbox around Run; each
        // failure's trace is printed, and any failure makes the exit status 1.
        org.junit.runner.Result result = new JUnitCore().run(Run.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * The host's part before a screen starts: the permissions a user grants, Bluetooth and GPS on,
     * and the stand-in devices and servers in place.
     */
    public static void host(Application app) throws Exception {
        PackageManager pm = app.getPackageManager();
        String[] permissions = pm.getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
        shadowOf(app).grantPermissions(permissions);
        shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Location as a whole and both the GPS and network providers are enabled, so a screen that
        // checks any of them finds it on.
        shadowOf(lm).setLocationEnabled(true);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);

        // ---- Stand-in devices and servers: put each new one in place here. ----
        CameraDevice.install(System.getProperty("scene"));
        CameraDevice.faces(System.getProperty("faces"));
        BackendServer.start();
        // One card is registered under a device name; the recharge tests use the same card and
        // name.
        CardServer.install().addCard(BleCardStandIn.install().card, "MPS-0001");
    }

    /**
     * What the window system does once an activity shows: creates the surfaces of its SurfaceViews.
     */
    public static void showSurfaces(View view) {
        // Walks the view tree depth first and calls surfaceCreated on every registered callback of
        // each SurfaceView's fake holder. The callback list is copied first, so a callback that
        // changes the list during the call cannot disturb the loop.
        if (view instanceof SurfaceView) {
            ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) view).getFakeSurfaceHolder();
            for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
                callback.surfaceCreated(holder);
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                showSurfaces(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    /**
     * Lets the main looper and the app's threads run, the clock going on about as fast as real time
     * (that the app's timers and threads keep), until the condition
     * holds or about {@code ms} of the app's time has passed; returns the condition.
     */
    public static boolean runUntil(BooleanSupplier condition, long ms) throws InterruptedException {
        // The deadline is on the shadowed uptime clock, which idleFor advances 20 ms per round,
        // while the 20 ms real sleep gives background threads time to run; for ms = 100 that is
        // about five rounds while the condition stays false. The condition is read once more at
        // the end, so a change in the last round is still reported.
        long end = SystemClock.uptimeMillis() + ms;
        while (!condition.getAsBoolean() && SystemClock.uptimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        return condition.getAsBoolean();
    }

    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Run {
        @Test
        public void start() throws Exception {
            Application app = RuntimeEnvironment.getApplication();
            host(app);
            String[] screen = System.getProperty("launcher.screen", "").split("\\s+", 2);
            Intent intent = new Intent();
            if (screen[0].isEmpty()) {
                Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                        .setPackage(app.getPackageName());
                List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(main, 0);
                if (found.isEmpty()) {
                    throw new IllegalStateException("No launcher activity in the manifest: name one with -Dscreen=<activity class>");
                }
                intent = main.setClassName(app, found.get(0).activityInfo.name);
            } else {
                // A name starting with a dot gets the package name as a prefix, as manifest
                // entries allow; when several launcher activities resolve above, the first is
                // taken.
                intent.setClassName(app, screen[0].startsWith(".") ? app.getPackageName() + screen[0] : screen[0]);
                if (screen.length > 1) {
                    intent.setData(Uri.parse(screen[1]));
                }
            }
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            showSurfaces(activity.getWindow().getDecorView());
            // Two seconds of app time let startup work finish before the views are printed and
            // drawn.
            runUntil(() -> false, 2000);

            System.out.println("Screen: " + activity.getClass().getName() + (activity.isFinishing() ? " (finished)" : ""));
            View root = activity.getWindow().getDecorView();
            printViews(root);
            Dialog dialog = ShadowDialog.getLatestDialog();
            boolean dialogShown = dialog != null && dialog.isShowing();
            if (dialogShown) {
                System.out.println("Dialog:");
                printViews(dialog.getWindow().getDecorView());
            }
            if (ShadowToast.getTextOfLatestToast() != null) {
                System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
            }
            // The bitmap takes the decor view's laid-out size; Bitmap.createBitmap throws when
            // either size is zero.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            root.draw(canvas);
            if (dialogShown) {
                View box = dialog.getWindow().getDecorView();
                // The dialog window is drawn centred over the activity: the canvas moves by half
                // the size difference, so a 1080 by 1920 root and a 900 by 600 dialog give an
                // offset of 90, 660.
                canvas.translate((root.getWidth() - box.getWidth()) / 2f, (root.getHeight() - box.getHeight()) / 2f);
                box.draw(canvas);
            }
            // The image is named after the activity's simple class name in the launcher.out
            // directory, target by default, so a later run of the same screen overwrites it.
            File png = new File(System.getProperty("launcher.out", "target"), activity.getClass().getSimpleName() + ".png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Saved " + png.getAbsolutePath());
        }

        /**
         * Prints each shown view that has a resource entry name or non-empty text, where text
         * means a TextView's text, a WebView's URL or else the content description. A hidden view
         * returns before its children are visited, and its descendants would not count as shown
         * anyway.
         */
        private static void printViews(View view) {
            if (!view.isShown()) {
                return;
            }
            String id = view.getId() == View.NO_ID ? null : view.getResources().getResourceEntryName(view.getId());
            CharSequence text = view instanceof TextView ? ((TextView) view).getText()
                    : view instanceof WebView ? ((WebView) view).getUrl() : view.getContentDescription();
            if (id != null || (text != null && text.length() > 0)) {
                System.out.println("  " + (id == null ? "-" : id) + "  " + view.getClass().getSimpleName()
                        + (text == null || text.length() == 0 ? "" : "  \"" + text + "\""));
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    printViews(((ViewGroup) view).getChildAt(i));
                }
            }
        }
    }
}
