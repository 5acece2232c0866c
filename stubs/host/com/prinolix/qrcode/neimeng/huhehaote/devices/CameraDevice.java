/*
 * Stand-in for the phone's camera (android.hardware.Camera), over Robolectric's ShadowCamera: one
 * back camera, mounted turned a quarter (orientation 90) as on phones, that films a scene image.
 * While it previews, a preview callback gets NV21 frames of the scene on the looper of the thread
 * that opened it: a one-shot callback the next frame, a lasting one a frame every FRAME_MS.
 * The scene is the image a user holding the phone upright would see (-Dscene=<image path>);
 * without one it films plain grey. Registered in robolectric.properties.
 * Later additions: faces reported with the scene, takePicture of the scene as JPEG (see view()).
 */
package com.prinolix.qrcode.neimeng.huhehaote.devices;

import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import static org.robolectric.Shadows.shadowOf;

@Implements(Camera.class)
public class CameraDevice extends ShadowCamera {

    public static final int ORIENTATION = 90;
    static final long FRAME_MS = 100;

    private static BufferedImage scene;

    @RealObject
    private Camera camera;
    private final Handler events = new Handler(Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper());
    private Camera.PreviewCallback callback;
    private boolean oneShot;
    private boolean previewing;

    /**
     * Puts the camera in the phone (with a flash) and the scene (an image file, none if empty) in
     * front of it.
     */
    public static void install(String scenePath) throws IOException {
        ShadowCamera.clearCameraInfo();
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = ORIENTATION;
        ShadowCamera.addCameraInfo(0, info);
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        scene(scenePath == null || scenePath.isEmpty() ? null : ImageIO.read(new File(scenePath)));
    }

    public static synchronized void scene(BufferedImage image) {
        scene = image;
    }

    /**
     * What the sensor sees, width x height: the scene turned by the camera's orientation and
     * scaled to fill the frame.
     */
    public static synchronized BufferedImage view(int width, int height) {
        BufferedImage out = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = out.createGraphics();
        g.setColor(Color.GRAY);
        g.fillRect(0, 0, width, height);
        if (scene != null) {
            int w = scene.getWidth();
            int h = scene.getHeight();
            double scale = Math.max((double) width / h, (double) height / w);
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g.translate(width / 2.0, height / 2.0);
            g.rotate(-Math.toRadians(ORIENTATION));
            g.scale(scale, scale);
            g.translate(-w / 2.0, -h / 2.0);
            g.drawImage(scene, 0, 0, null);
        }
        g.dispose();
        return out;
    }

    static byte[] nv21(BufferedImage image) {
        int w = image.getWidth();
        int h = image.getHeight();
        int[] rgb = image.getRGB(0, 0, w, h, null, 0, w);
        byte[] out = new byte[w * h * 3 / 2];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int c = rgb[y * w + x];
                int r = c >> 16 & 255, g = c >> 8 & 255, b = c & 255;
                out[y * w + x] = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
                if ((y & 1) == 0 && (x & 1) == 0) {
                    int i = w * h + (y / 2) * w + x;
                    out[i] = (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                    out[i + 1] = (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                }
            }
        }
        return out;
    }

    private final Runnable frame = new Runnable() {
        @Override
        public void run() {
            Camera.PreviewCallback cb = callback;
            if (!previewing || cb == null) {
                return;
            }
            if (oneShot) {
                callback = null;
            }
            Camera.Size size = camera.getParameters().getPreviewSize();
            cb.onPreviewFrame(nv21(view(size.width, size.height)), camera);
            if (callback == cb) {
                next();
            }
        }
    };

    private void next() {
        events.removeCallbacks(frame);
        if (previewing && callback != null) {
            events.postDelayed(frame, oneShot ? 0 : FRAME_MS);
        }
    }

    @Implementation
    protected void setPreviewCallback(Camera.PreviewCallback cb) {
        super.setPreviewCallback(cb);
        callback = cb;
        oneShot = false;
        next();
    }

    @Implementation
    protected void setOneShotPreviewCallback(Camera.PreviewCallback cb) {
        super.setOneShotPreviewCallback(cb);
        callback = cb;
        oneShot = true;
        next();
    }

    @Implementation
    protected void startPreview() {
        super.startPreview();
        previewing = true;
        next();
    }

    @Implementation
    protected void stopPreview() {
        super.stopPreview();
        previewing = false;
        events.removeCallbacks(frame);
    }

    @Implementation
    protected void release() {
        stopPreview();
        callback = null;
        super.release();
    }
}
