/*
 * Stand-in for the phone's camera (android.hardware.Camera), over Robolectric's ShadowCamera: one
 * back camera, mounted turned a quarter (orientation 90) as on phones, that films a scene image.
 * While it previews, a preview callback gets NV21 frames of the scene on the looper of the thread
 * that opened it: a one-shot callback the next frame, a lasting one a frame every FRAME_MS.
 * The scene is the image a user holding the phone upright would see (-Dscene=<image path>);
 * without one it films plain grey. Registered in robolectric.properties.
 * While it previews with face detection on, it reports the faces given with the scene (rectangles
 * in the scene's pixels, -Dfaces=left,top,right,bottom;...) every FRAME_MS; takePicture gives a JPEG
 * of the scene at the picture size. Its picture sizes are PICTURE_SIZES unless pictureSizes(...) set
 * others.
 */
package com.prinolix.qrcode.neimeng.huhehaote.devices;

import android.content.pm.PackageManager;
import android.graphics.Rect;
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
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import static org.robolectric.Shadows.shadowOf;

@Implements(Camera.class)
public class CameraDevice extends ShadowCamera {

    public static final int ORIENTATION = 90;
    static final long FRAME_MS = 100;
    public static final String PICTURE_SIZES = "2048x1536,1600x1200,1280x960";

    private static BufferedImage scene;
    private static Rect[] faces = new Rect[0];
    private static String pictureSizes = PICTURE_SIZES;

    @RealObject
    private Camera camera;
    private final Handler events = new Handler(Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper());
    private Camera.PreviewCallback callback;
    private boolean oneShot;
    private boolean previewing;
    private Camera.FaceDetectionListener faceListener;
    private boolean detecting;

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
        faces(new Rect[0]);
        pictureSizes(PICTURE_SIZES);
    }

    /** The faces in the scene, in its pixels. */
    public static synchronized void faces(Rect... sceneFaces) {
        faces = sceneFaces;
    }

    /** The faces as the start command names them: "left,top,right,bottom;..." (none if empty). */
    public static void faces(String spec) {
        String[] items = spec == null || spec.trim().isEmpty() ? new String[0] : spec.split(";");
        Rect[] rects = new Rect[items.length];
        for (int i = 0; i < items.length; i++) {
            String[] n = items[i].trim().split("\\s*,\\s*");
            rects[i] = new Rect(Integer.parseInt(n[0]), Integer.parseInt(n[1]), Integer.parseInt(n[2]), Integer.parseInt(n[3]));
        }
        faces(rects);
    }

    /** The picture sizes the camera offers, "2048x1536,1600x1200". */
    public static synchronized void pictureSizes(String sizes) {
        pictureSizes = sizes;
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

    /**
     * The scene's faces as the camera reports them: -1000..1000 across the sensor, which sees the
     * upright view (height x width) turned back by ORIENTATION.
     */
    private static synchronized Camera.Face[] sensorFaces(int width, int height) {
        if (scene == null) {
            return new Camera.Face[0];
        }
        double w = scene.getWidth();
        double h = scene.getHeight();
        double scale = Math.max((double) width / h, (double) height / w);
        Camera.Face[] out = new Camera.Face[faces.length];
        for (int i = 0; i < faces.length; i++) {
            Rect f = faces[i];
            int l = (int) Math.round((f.left - w / 2) * scale * 2000 / height);
            int r = (int) Math.round((f.right - w / 2) * scale * 2000 / height);
            int t = (int) Math.round((f.top - h / 2) * scale * 2000 / width);
            int b = (int) Math.round((f.bottom - h / 2) * scale * 2000 / width);
            out[i] = new Camera.Face();
            out[i].rect = new Rect(t, -r, b, -l);
            out[i].score = 100;
            out[i].id = i + 1;
        }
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

    private final Runnable faceReport = new Runnable() {
        @Override
        public void run() {
            Camera.FaceDetectionListener listener = faceListener;
            if (!previewing || !detecting || listener == null) {
                return;
            }
            Camera.Size size = camera.getParameters().getPreviewSize();
            listener.onFaceDetection(sensorFaces(size.width, size.height), camera);
            events.postDelayed(this, FRAME_MS);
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
    protected Camera.Parameters getParameters() {
        Camera.Parameters parameters = super.getParameters();
        synchronized (CameraDevice.class) {
            parameters.set("picture-size-values", pictureSizes);
        }
        parameters.set("max-num-detected-faces-hw", 5);
        return parameters;
    }

    @Implementation
    protected void setFaceDetectionListener(Camera.FaceDetectionListener listener) {
        faceListener = listener;
    }

    @Implementation
    protected void startFaceDetection() {
        detecting = true;
        events.removeCallbacks(faceReport);
        events.postDelayed(faceReport, FRAME_MS);
    }

    @Implementation
    protected void stopFaceDetection() {
        detecting = false;
        events.removeCallbacks(faceReport);
    }

    /** The picture ends the preview, as on a phone; the callbacks come on the camera's looper. */
    @Implementation
    protected void takePicture(final Camera.ShutterCallback shutter, final Camera.PictureCallback raw,
                               final Camera.PictureCallback jpeg) {
        stopPreview();
        Camera.Size size = camera.getParameters().getPictureSize();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(view(size.width, size.height), "jpeg", out);
        } catch (IOException e) {
            throw new RuntimeException("takePicture failed", e);
        }
        final byte[] data = out.toByteArray();
        events.post(new Runnable() {
            @Override
            public void run() {
                if (shutter != null) {
                    shutter.onShutter();
                }
                if (raw != null) {
                    raw.onPictureTaken(null, camera);
                }
                if (jpeg != null) {
                    jpeg.onPictureTaken(data, camera);
                }
            }
        });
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
        detecting = false;
        events.removeCallbacks(frame);
        events.removeCallbacks(faceReport);
    }

    @Implementation
    protected void release() {
        stopPreview();
        callback = null;
        faceListener = null;
        super.release();
    }
}
