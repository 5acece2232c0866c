/*
 * Stand-in for the face-detection library's detector proxy (built by its Builder): opens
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

public class DetectorProxy {
    private final CameraPreview preview;
    private final long minPixels;
    private final ICameraCheckListener checkListener;
    private final IDataListener dataListener;
    private int facing;
    private Camera camera;

    private DetectorProxy(Builder<?> builder) {
        preview = builder.preview;
        minPixels = builder.minPixels;
        checkListener = builder.checkListener;
        dataListener = builder.dataListener;
        facing = builder.facing;
    }

    /** Starts: checks the camera permission, then opens the camera. */
    public void detector() {
        Context context = preview.getContext();
        boolean granted = context.checkPermission(Manifest.permission.CAMERA, Process.myPid(),
                Process.myUid()) == PackageManager.PERMISSION_GRANTED;
        if (checkListener != null) {
            checkListener.checkPermission(granted);
        }
        if (granted) {
            openCamera();
        }
    }

    /** Opens the camera when it has the pixels asked for, and starts its preview and detection. */
    public void openCamera() {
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
        camera.setFaceDetectionListener(new Camera.FaceDetectionListener() {
            @Override
            public void onFaceDetection(Camera.Face[] faces, Camera camera) {
                Rect[] rects = new Rect[faces.length];
                for (int i = 0; i < faces.length; i++) {
                    rects[i] = preview.toPreview(faces[i].rect);
                }
                if (dataListener != null) {
                    dataListener.onDetectorData(new DetectorData(rects));
                }
            }
        });
        preview.setCamera(camera, cameraId);
    }

    /** Closes the camera. */
    public void closeCamera() {
        if (camera == null) {
            return;
        }
        preview.stopPreview();
        camera.setFaceDetectionListener(null);
        camera.release();
        camera = null;
        preview.setCamera(null, preview.getCameraId());
    }

    /** The facing of the camera asked for (Camera.CameraInfo.CAMERA_FACING_BACK or _FRONT). */
    public int getCameraId() {
        return facing;
    }

    /** The facing of the camera to open next. */
    public void setCameraId(int facing) {
        this.facing = facing;
    }

    /** Lets the camera go, as the screen leaves the foreground; detector() takes it again. */
    public void release() {
        closeCamera();
    }

    public static class Builder<T extends CameraPreview> {
        private final T preview;
        private long minPixels;
        private ICameraCheckListener checkListener;
        private IDataListener dataListener;
        private int facing = Camera.CameraInfo.CAMERA_FACING_BACK;

        public Builder(T preview) {
            this.preview = preview;
        }

        /** The fewest picture pixels the camera must have. */
        public Builder<T> setMinCameraPixels(long minPixels) {
            this.minPixels = minPixels;
            return this;
        }

        public Builder<T> setCheckListener(ICameraCheckListener checkListener) {
            this.checkListener = checkListener;
            return this;
        }

        public Builder<T> setDataListener(IDataListener dataListener) {
            this.dataListener = dataListener;
            return this;
        }

        /** The facing of the camera to open. */
        public Builder<T> setCameraId(int facing) {
            this.facing = facing;
            return this;
        }

        /** Whether to draw a box round each face; this stand-in draws none. */
        public Builder<T> setDrawFaceRect(boolean drawFaceRect) {
            return this;
        }

        public DetectorProxy build() {
            return new DetectorProxy(this);
        }
    }
}
