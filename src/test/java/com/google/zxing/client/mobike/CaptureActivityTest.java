/*
 * Drives CaptureActivity and its subclass CustomCaptureActivity under Robolectric. Each test sets
 * up the app with Launcher.host and, when a decode is wanted, puts an image in front of
 * CameraDevice. It then builds a scanner with scanner() and runs time with Launcher.runUntil until
 * the scanner finishes or a deadline passes. The tests cover a decode, the dialog after an empty
 * result, the flashlight, and a refused camera permission. ArSupportCaptureActivityTest also uses
 * qr() and scanner().
 */
package com.google.zxing.client.mobike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.os.Message;
import android.view.View;
import android.widget.FrameLayout;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.meituan.mobike.R;
import com.meituan.mobike.home.CustomCaptureActivity;
import com.prinolix.qrcode.neimeng.huhehaote.Launcher;
import com.prinolix.qrcode.neimeng.huhehaote.devices.CameraDevice;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.awt.image.BufferedImage;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class CaptureActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** A QR code of the text, small in the middle of a white scene. */
    public static BufferedImage qr(String text) throws Exception {
        // MARGIN is counted in modules, and the symbol is scaled to a whole number of pixels per
        // module. "A1" needs 21 modules, and 21 + 2 × 20 = 61. 480 / 61 rounds down to 7, so the
        // code is 147 px wide in the middle of the image.
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 480, 480,
                Collections.singletonMap(EncodeHintType.MARGIN, 20));
        BufferedImage image = new BufferedImage(480, 480, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 480; y++) {
            for (int x = 0; x < 480; x++) {
                // Set modules are black (0), and the rest are white (0xFFFFFF).
                image.setRGB(x, y, matrix.get(x, y) ? 0 : 0xFFFFFF);
            }
        }
        return image;
    }

    /** Starts the scanner as the host does, its preview surface created. */
    public static <T extends CaptureActivity> T scanner(Class<T> type, android.content.Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        Launcher.showSurfaces(activity.getWindow().getDecorView());
        return activity;
    }

    @Before
    public void host() throws Exception {
        Launcher.host(app);
    }

    @Test
    public void decodesTheQrCodeInFrontOfTheCameraAndCloses() throws Exception {
        CameraDevice.scene(qr("A1"));
        CaptureActivity scanner = scanner(CaptureActivity.class, null);
        final String[] seen = {null};
        scanner.setScanStatusObserver(new ScanStatusObserver() {
            public void scanActivityEnter() {}
            public void scanActivityUserExit() {}
            public void scanParseBegin() {}
            public void scanSuccess() { seen[0] = "success"; }
        });
        Rect frame = scanner.getCameraManager().getFramingRect();
        View tip = scanner.findViewById(R.id.tv_tip);
        assertEquals(View.VISIBLE, tip.getVisibility());
        // The tip sits 22 dp below the bottom of the framing rectangle.
        assertEquals(frame.bottom + scanner.dp2px(22), ((FrameLayout.LayoutParams) tip.getLayoutParams()).topMargin);

        // The scanner gets up to 5 s to decode. The observer is set after setup and still hears
        // the success.
        assertTrue(Launcher.runUntil(scanner::isFinishing, 5000));
        assertEquals("success", seen[0]);
    }

    @Test
    public void anEmptyResultShowsTheDialogAndDecodingGoesOnAfterIt() throws Exception {
        CustomCaptureActivity scanner = scanner(CustomCaptureActivity.class, null);
        // The message carries an empty string as its result and goes straight to the scanner's
        // handler, without the camera.
        Message.obtain(scanner.getHandler(), 2, "").sendToTarget();
        // Lets the looper run for 100 ms so the dialog appears.
        Launcher.runUntil(() -> false, 100);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("暂不支持此二维码识别", shadowOf(dialog).getMessage().toString());

        // While the dialog shows, nothing is decoded.
        CameraDevice.scene(qr("B2"));
        assertFalse(Launcher.runUntil(scanner::isFinishing, 500));

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Launcher.runUntil(scanner::isFinishing, 5000));
        // The result intent carries the code from the new scene, read after the dialog closed.
        assertEquals("B2", shadowOf(scanner).getResultIntent().getStringExtra(CustomCaptureActivity.KEY_RESULT));
    }

    @Test
    public void theFlashlightSwitchesOnAndOffAndIsHiddenWithoutAFlash() {
        CaptureActivity scanner = scanner(CaptureActivity.class, null);
        View flashlight = scanner.findViewById(R.id.iv_flashlight);
        flashlight.performClick();
        // The content description names the next action, so it flips with each click.
        assertEquals("关闭闪光灯", flashlight.getContentDescription());
        flashlight.performClick();
        assertEquals("打开闪光灯", flashlight.getContentDescription());

        // With the flash feature removed, a newly built scanner hides the button.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, false);
        scanner = scanner(CaptureActivity.class, null);
        assertEquals(View.GONE, scanner.findViewById(R.id.iv_flashlight).getVisibility());
    }

    @Test
    public void aRefusedCameraPermissionClosesTheScannerOrOffersTheSettings() {
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        CaptureActivity scanner = scanner(CaptureActivity.class, null);
        // Because the permission is denied, the scanner asks for the camera as soon as it starts.
        assertEquals(Manifest.permission.CAMERA, shadowOf(scanner).getLastRequestedPermission().requestedPermissions[0]);
        // A first refusal: the system would ask again next time.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        refuse(scanner);
        assertTrue(scanner.isFinishing());

        // Refused for good before: the system no longer asks, the scanner offers the settings.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, false);
        scanner = scanner(CaptureActivity.class, null);
        refuse(scanner);
        assertFalse(scanner.isFinishing());
        assertEquals("去设置", ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).getText());
    }

    private static void refuse(Activity scanner) {
        // Calls the result handler directly with request code 1 and a denial for CAMERA, as the
        // system would after a refusal.
        scanner.onRequestPermissionsResult(1, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_DENIED});
    }
}
