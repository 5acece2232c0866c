package com.google.zxing.client.mobike.camera;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.client.mobike.Preferences;

import java.io.IOException;
import java.util.List;

/**
 * Opens the back camera for the scanner, runs its preview, hands single preview frames to the
 * decode thread, and knows where the framing rect lies on the screen and in the preview frame.
 */
public final class CameraManager {

    private static final int MIN_FRAME_SIDE = 240;
    private static final int MAX_FRAME_SIDE = 1200;

    private final Context context;
    private Camera camera;
    private boolean previewing;
    /** Preview frame size as the camera delivers it (landscape on a phone). */
    private Point previewSize;
    private int previewFormat;
    private Point screenSize;
    private int displayOrientation;
    private Rect framingRect;
    private Rect framingRectInPreview;

    public CameraManager(Context context) {
        this.context = context;
    }

    public synchronized boolean isOpen() {
        return camera != null;
    }

    /**
     * Opens the first back-facing camera and shows its preview on the holder's surface.
     *
     * @throws IOException when there is no back camera or the surface can't take the preview
     */
    public synchronized void openDriver(SurfaceHolder holder) throws IOException {
        if (camera != null) {
            return;
        }
        int id = -1;
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras() && id < 0; i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                id = i;
            }
        }
        if (id < 0) {
            throw new IOException("No back-facing camera");
        }
        Camera theCamera = Camera.open(id);
        try {
            theCamera.setPreviewDisplay(holder);
            WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            int rotation = windowManager.getDefaultDisplay().getRotation() * 90;
            displayOrientation = (info.orientation - rotation + 360) % 360;
            theCamera.setDisplayOrientation(displayOrientation);

            Camera.Parameters parameters = theCamera.getParameters();
            List<String> focusModes = parameters.getSupportedFocusModes();
            if (Preferences.autoFocus && focusModes != null) {
                if (!Preferences.disableContinueFocus
                        && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                    parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                } else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                    parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                }
            }
            if (Preferences.frontLightMode == FrontLightMode.ON) {
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            }
            theCamera.setParameters(parameters);
            Camera.Size size = theCamera.getParameters().getPreviewSize();
            previewSize = new Point(size.width, size.height);
            previewFormat = theCamera.getParameters().getPreviewFormat();
        } catch (IOException | RuntimeException e) {
            theCamera.release();
            throw e;
        }
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        screenSize = new Point(metrics.widthPixels, metrics.heightPixels);
        camera = theCamera;
    }

    public synchronized void closeDriver() {
        if (camera != null) {
            camera.release();
            camera = null;
            previewing = false;
            framingRect = null;
            framingRectInPreview = null;
        }
    }

    public synchronized void startPreview() {
        if (camera != null && !previewing) {
            camera.startPreview();
            previewing = true;
        }
    }

    public synchronized void stopPreview() {
        if (camera != null && previewing) {
            camera.setOneShotPreviewCallback(null);
            camera.stopPreview();
            previewing = false;
        }
    }

    /**
     * The next preview frame goes to the handler as message {@code what}: the NV21 bytes in obj,
     * the frame width in arg1 and its height in arg2.
     */
    public synchronized void requestPreviewFrame(final Handler handler, final int what) {
        if (camera != null && previewing) {
            final Point size = previewSize;
            camera.setOneShotPreviewCallback(new Camera.PreviewCallback() {
                @Override
                public void onPreviewFrame(byte[] data, Camera camera) {
                    if (handler != null) {
                        handler.obtainMessage(what, size.x, size.y, data).sendToTarget();
                    }
                }
            });
        }
    }

    /**
     * The image format of the preview frames (an {@link android.graphics.ImageFormat} value).
     */
    public synchronized int getPreviewFormat() {
        return previewFormat;
    }

    /**
     * A square in the middle of the screen, 5/8 of its shorter side; null until the camera is open.
     */
    public synchronized Rect getFramingRect() {
        if (framingRect == null && camera != null) {
            int shorter = Math.min(screenSize.x, screenSize.y);
            int side = Math.min(shorter, Math.max(MIN_FRAME_SIDE, Math.min(MAX_FRAME_SIDE, shorter * 5 / 8)));
            int left = (screenSize.x - side) / 2;
            int top = (screenSize.y - side) / 2;
            framingRect = new Rect(left, top, left + side, top + side);
        }
        return framingRect;
    }

    /**
     * The framing rect in preview frame coordinates: the preview fills the screen, turned by the
     * display orientation.
     */
    public synchronized Rect getFramingRectInPreview() {
        if (framingRectInPreview == null) {
            Rect rect = getFramingRect();
            if (rect == null) {
                return null;
            }
            Point p = previewSize;
            Point s = screenSize;
            if (displayOrientation % 180 == 90) {
                framingRectInPreview = new Rect(rect.top * p.x / s.y, rect.left * p.y / s.x,
                        rect.bottom * p.x / s.y, rect.right * p.y / s.x);
            } else {
                framingRectInPreview = new Rect(rect.left * p.x / s.x, rect.top * p.y / s.y,
                        rect.right * p.x / s.x, rect.bottom * p.y / s.y);
            }
        }
        return framingRectInPreview;
    }

    /**
     * The luminance of the framing rect's part of a preview frame.
     */
    public PlanarYUVLuminanceSource buildLuminanceSource(byte[] data, int width, int height) {
        Rect rect = getFramingRectInPreview();
        if (rect == null) {
            return null;
        }
        return new PlanarYUVLuminanceSource(data, width, height, rect.left, rect.top,
                rect.width(), rect.height(), false);
    }

    /**
     * Switches the flashlight over and returns whether it is on now.
     */
    public synchronized boolean flashHandler() {
        String mode = camera.getParameters().getFlashMode();
        boolean on = !Camera.Parameters.FLASH_MODE_TORCH.equals(mode);
        setTorch(on);
        return on;
    }

    public synchronized void setTorch(boolean on) {
        Camera.Parameters parameters = camera.getParameters();
        parameters.setFlashMode(on ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
        camera.setParameters(parameters);
    }

    /**
     * Zooms to the camera's zoom ratio nearest below {@code zoom}, in hundredths (200 is 2x).
     */
    public synchronized void cameraZoom(int zoom) {
        Camera.Parameters parameters = camera.getParameters();
        if (!parameters.isZoomSupported()) {
            return;
        }
        List<Integer> ratios = parameters.getZoomRatios();
        int index = 0;
        while (index + 1 < ratios.size() && ratios.get(index + 1) <= zoom) {
            index++;
        }
        parameters.setZoom(index);
        camera.setParameters(parameters);
    }
}
