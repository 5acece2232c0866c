/*
 * Drives ArSupportCaptureActivity under Robolectric from scan links and checks which views show.
 * With an id, the AR mode and its switch appear; without one, only QR mode shows. The AR test
 * feeds accelerometer events and advances time to check the stillness reminders and the capture.
 * The QR test switches modes and decodes a code from the scene given to CameraDevice. The last
 * test clicks the strategy tip.
 */
package com.google.zxing.client.mobike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.meituan.mobike.R;
import com.prinolix.qrcode.neimeng.huhehaote.Launcher;
import com.prinolix.qrcode.neimeng.huhehaote.devices.CameraDevice;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ArSupportCaptureActivityTest {
    /**
     * The id parameter is what makes the mode switch appear; title and strategyTitle fill ar_title
     * and tv_tip.
     */
    private static final String AR = "mobike://scan?id=7&display=ar&title=AR扫车&strategyTitle=扫描攻略";
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void host() throws Exception {
        Launcher.host(app);
    }

    /**
     * Like CaptureActivityTest.scanner, but it starts from an ACTION_VIEW intent that carries the
     * link as its data.
     */
    private static ArSupportCaptureActivity scanner(String uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        ArSupportCaptureActivity activity = Robolectric.buildActivity(ArSupportCaptureActivity.class, intent).setup().get();
        Launcher.showSurfaces(activity.getWindow().getDecorView());
        return activity;
    }

    private static boolean shown(ArSupportCaptureActivity scanner, int id) {
        return scanner.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void arModeRemindsEveryFiveSecondsWhileThePhoneMovesAndCapturesOnceItIsStillForTwo() throws Exception {
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // The accelerometer is added before the scanner is built, so it already exists when the
        // activity starts.
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        ArSupportCaptureActivity scanner = scanner(AR);
        assertTrue(shown(scanner, R.id.scan_switch_container));
        assertTrue(shown(scanner, R.id.ar_view));
        assertFalse(shown(scanner, R.id.viewfinder_view));
        assertEquals("AR扫车", ((TextView) scanner.findViewById(R.id.ar_title)).getText().toString());
        assertEquals("扫描攻略", ((TextView) scanner.findViewById(R.id.tv_tip)).getText().toString());

        // The phone moves a little every second for 11 s: no frame, a reminder at 5 s and 10 s.
        for (int i = 0; i < 11; i++) {
            // x alternates 0, 1, 0, 1 through i % 2, so every reading differs from the one before
            // and the phone never counts as still.
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(accelerometer).setValues(new float[]{i % 2, 0, 9.8f}).build());
            // The condition is never true, so this step runs out its full 1000 ms.
            Launcher.runUntil(() -> false, 1000);
        }
        assertFalse(shown(scanner, R.id.ar_uploading));
        // Eleven seconds of movement hold two full five-second spans, which gives two reminders.
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals("请将手机对准目标并保持静止", ShadowToast.getTextOfLatestToast());

        // Still from now on: within 2 s a frame is captured and the upload shows.
        assertTrue(Launcher.runUntil(() -> shown(scanner, R.id.ar_uploading), 2100));
        assertFalse(shown(scanner, R.id.ar_view));
        assertFalse(shown(scanner, R.id.scan_switch_container));
        // The count is unchanged, so no reminder is shown while the phone is still.
        assertEquals(2, ShadowToast.shownToastCount());
    }

    @Test
    public void theQrButtonSwitchesToQrModeWhichDecodesAndCloses() throws Exception {
        CameraDevice.scene(CaptureActivityTest.qr("A1"));
        ArSupportCaptureActivity scanner = scanner(AR);
        // AR mode reads no QR code.
        assertFalse(Launcher.runUntil(scanner::isFinishing, 1000));

        scanner.findViewById(R.id.qr_scan).performClick();
        assertTrue(shown(scanner, R.id.viewfinder_view));
        assertFalse(shown(scanner, R.id.ar_view));
        assertFalse(shown(scanner, R.id.ar_title));
        assertEquals("将二维码放入框内，即可自动扫描", ((TextView) scanner.findViewById(R.id.tv_tip)).getText().toString());
        // A one-element array lets the anonymous observer count, since a plain local would have to
        // be final.
        final int[] successes = {0};
        scanner.setScanStatusObserver(new ScanStatusObserver() {
            public void scanActivityEnter() {}
            public void scanActivityUserExit() {}
            public void scanParseBegin() {}
            public void scanSuccess() { successes[0]++; }
        });
        assertTrue(Launcher.runUntil(scanner::isFinishing, 5000));
        // Another 500 ms gives any second decode of the same code time to show up.
        Launcher.runUntil(() -> false, 500);
        assertEquals(1, successes[0]); // one code, one result: no frame is decoded after it
    }

    @Test
    public void withoutAnIdOnlyQrModeShowsWithoutTheSwitch() {
        ArSupportCaptureActivity scanner = scanner("mobike://scan?display=ar&title=AR扫车");
        // Without an id, the switch stays hidden even though display=ar is given.
        assertFalse(shown(scanner, R.id.scan_switch_container));
        assertTrue(shown(scanner, R.id.viewfinder_view));
        assertFalse(shown(scanner, R.id.ar_view));
        assertFalse(shown(scanner, R.id.ar_title));
    }

    @Test
    public void theStrategyTipOpensItsUrlOrToastsWhenThereIsNone() {
        ArSupportCaptureActivity scanner = scanner(AR + "&strategyUrl=https://example.com/ar");
        scanner.findViewById(R.id.tv_tip).performClick();
        Intent opened = shadowOf(scanner).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://example.com/ar", opened.getDataString());

        scanner = scanner(AR);
        scanner.findViewById(R.id.tv_tip).performClick();
        // Without strategyUrl, the tip starts no activity and only shows a toast.
        assertEquals(null, shadowOf(scanner).getNextStartedActivity());
        assertEquals("服务器开小差了，请稍后再试", ShadowToast.getTextOfLatestToast());
    }
}
