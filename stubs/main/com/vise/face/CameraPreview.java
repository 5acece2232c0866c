/*
 * Stand-in for the face-detection library's preview view (com.vise.face.CameraPreview): shows the
 * camera that the detector proxy opened, turned to the screen, and maps the camera's face
 * rectangles onto itself.
 */
package com.vise.face;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.SurfaceView;
import android.view.WindowManager;

import com.vise.log.ViseLog;

import java.io.IOException;

public class CameraPreview extends SurfaceView {
    private Camera camera;
    private int cameraId;
    private int displayOrientation;
    private boolean mirrored;

    public CameraPreview(Context context) {
        super(context);
    }

    public CameraPreview(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Shows the camera that the detector proxy opened (null once it closed it) and starts its preview. */
    void setCamera(Camera camera, int cameraId) {
        this.camera = camera;
        this.cameraId = cameraId;
        if (camera == null) {
            return;
        }
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        int degrees = 90 * ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay().getRotation();
        mirrored = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
        if (mirrored) {
            displayOrientation = (360 - (info.orientation + degrees) % 360) % 360;
        } else {
            displayOrientation = (info.orientation - degrees + 360) % 360;
        }
        camera.setDisplayOrientation(displayOrientation);
        try {
            camera.setPreviewDisplay(getHolder());
        } catch (IOException e) {
            ViseLog.e("preview display: " + e.getMessage());
        }
        startPreview();
    }

    public Camera getCamera() {
        return camera;
    }

    public int getCameraId() {
        return cameraId;
    }

    public int getDisplayOrientation() {
        return displayOrientation;
    }

    /** Starts the preview, and the camera's face detection where the camera has one. */
    public void startPreview() {
        if (camera == null) {
            return;
        }
        camera.startPreview();
        if (camera.getParameters().getMaxNumDetectedFaces() > 0) {
            camera.startFaceDetection();
        }
    }

    /** Stops the face detection and the preview. */
    public void stopPreview() {
        if (camera == null) {
            return;
        }
        if (camera.getParameters().getMaxNumDetectedFaces() > 0) {
            camera.stopFaceDetection();
        }
        camera.stopPreview();
    }

    /** A face of the camera (-1000..1000 across its sensor) in this view's coordinates. */
    Rect toPreview(Rect face) {
        Matrix matrix = new Matrix();
        matrix.setScale(mirrored ? -1 : 1, 1);
        matrix.postRotate(displayOrientation);
        matrix.postScale(getWidth() / 2000f, getHeight() / 2000f);
        matrix.postTranslate(getWidth() / 2f, getHeight() / 2f);
        RectF mapped = new RectF(face);
        matrix.mapRect(mapped);
        Rect rect = new Rect();
        mapped.round(rect);
        return rect;
    }
}
