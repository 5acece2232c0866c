/*
 * Stand-in for the face-detection library's detector proxy (com.vise.face.c, built by c.a_2): opens
 * the camera for a CameraPreview after checking the camera permission and the camera's pixels, and
 * reports the faces that the camera detects, mapped onto the preview.
 */
package com.vise.face;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Process;

public class c {
    private final CameraPreview preview;
    private final long minPixels;
    private final e checkListener;
    private final f dataListener;
    private final boolean faceDetection;
    private int facing;
    private Camera camera;

    private c(a_2<?> builder) {
        preview = builder.preview;
        minPixels = builder.minPixels;
        checkListener = builder.checkListener;
        dataListener = builder.dataListener;
        faceDetection = builder.faceDetection;
        facing = builder.facing;
    }

    /** Starts: checks the camera permission, then opens the camera. */
    public void a() {
        Context context = preview.getContext();
        boolean granted = context.checkPermission(Manifest.permission.CAMERA, Process.myPid(),
                Process.myUid()) == PackageManager.PERMISSION_GRANTED;
        if (checkListener != null) {
            checkListener.checkPermission(granted);
        }
        if (granted) {
            b();
        }
    }

    /** Opens the camera when it has the pixels asked for, and starts its preview and detection. */
    public void b() {
        if (camera != null) {
            return;
        }
        // the camera facing the way asked for, else the first one
        int cameraId = 0;
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = Camera.getNumberOfCameras() - 1; i >= 0; i--) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) {
                cameraId = i;
            }
        }
        camera = Camera.open(cameraId);
        Camera.Parameters parameters = camera.getParameters();
        Camera.Size largest = null;
        for (Camera.Size size : parameters.getSupportedPictureSizes()) {
            if (largest == null || size.width * size.height > largest.width * largest.height) {
                largest = size;
            }
        }
        long pixels = largest == null ? 0 : (long) largest.width * largest.height;
        if (checkListener != null) {
            checkListener.checkPixels(pixels, pixels >= minPixels);
        }
        if (pixels < minPixels) {
            camera.release();
            camera = null;
            return;
        }
        parameters.setPictureSize(largest.width, largest.height);
        camera.setParameters(parameters);
        if (faceDetection) {
            camera.setFaceDetectionListener(new Camera.FaceDetectionListener() {
                @Override
                public void onFaceDetection(Camera.Face[] faces, Camera camera) {
                    Rect[] rects = new Rect[faces.length];
                    for (int i = 0; i < faces.length; i++) {
                        rects[i] = preview.toPreview(faces[i].rect);
                    }
                    if (dataListener != null) {
                        dataListener.onDetectorData(new b(rects));
                    }
                }
            });
        }
        preview.setCamera(camera, cameraId);
    }

    /** Closes the camera. */
    public void c() {
        if (camera == null) {
            return;
        }
        preview.b();
        camera.setFaceDetectionListener(null);
        camera.release();
        camera = null;
        preview.setCamera(null, preview.getCameraId());
    }

    /** The facing of the camera asked for (Camera.CameraInfo.CAMERA_FACING_BACK or _FRONT). */
    public int d() {
        return facing;
    }

    /** The facing of the camera to open next. */
    public void a(int facing) {
        this.facing = facing;
    }

    /** Lets the camera go, as the screen leaves the foreground; a() takes it again. */
    public void e() {
        c();
    }

    public static class a_2<T extends CameraPreview> {
        private final T preview;
        private long minPixels;
        private e checkListener;
        private f dataListener;
        private int facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        private boolean faceDetection;

        public a_2(T preview) {
            this.preview = preview;
        }

        /** The fewest picture pixels the camera must have. */
        public a_2<T> a(long minPixels) {
            this.minPixels = minPixels;
            return this;
        }

        public a_2<T> a(e checkListener) {
            this.checkListener = checkListener;
            return this;
        }

        public a_2<T> a(f dataListener) {
            this.dataListener = dataListener;
            return this;
        }

        /** The facing of the camera to open. */
        public a_2<T> a(int facing) {
            this.facing = facing;
            return this;
        }

        /** Whether to report the faces the camera detects. */
        public a_2<T> a(boolean faceDetection) {
            this.faceDetection = faceDetection;
            return this;
        }

        public c a() {
            return new c(this);
        }
    }
}
