/*
 * Runs the capture loop for a screen that can either scan codes or take AR captures. The
 * constructor starts a DecodeThread and the camera preview, and handleMessage then acts on
 * numbered messages: it requests frames, hands decoded text or captured frame bytes to the
 * activity, and restarts or stops previews. The isAr flag picks the path: frames go to the decode
 * thread in scan mode, or to a lazily created ArCaptureHandler in AR mode. quitSynchronously shuts
 * both workers down and purges this handler's queue.
 */
package com.google.zxing.client.mobike;

import android.os.Handler;
import android.os.Message;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.DecodeHintType;
import com.google.zxing.client.mobike.ar.ArCaptureHandler;
import com.google.zxing.client.mobike.camera.CameraManager;

import java.util.Collection;
import java.util.Map;

/**
 * This class handles all the messaging which comprises the state machine for capture.
 */
public final class ArSupportCaptureActivityHandler extends Handler {

    private static final String TAG = ArSupportCaptureActivityHandler.class.getSimpleName();

    private final ArSupportCaptureActivity activity;
    private final DecodeThread decodeThread;
    private final CameraManager cameraManager;
    /**
     * PREVIEW while a frame request is outstanding, SUCCESS when a new request may be made, DONE
     * after quitSynchronously; restartPreviewAndDecode only requests a frame from SUCCESS.
     */
    private State state;

    private ArCaptureHandler arCaptureHandler;
    /**
     * True in AR mode; it decides whether restartPreview and message 1 drive the decode thread or
     * the AR handler.
     */
    private boolean isAr;

    private static enum State {
        PREVIEW,
        SUCCESS,
        DONE
    }


    ArSupportCaptureActivityHandler(ArSupportCaptureActivity activity, Collection<BarcodeFormat> decodeFormats,
                                    Map<DecodeHintType, ?> baseHints, String characterSet, CameraManager cameraManager) {
        this(activity, decodeFormats, baseHints, characterSet, cameraManager, false);
    }

    ArSupportCaptureActivityHandler(ArSupportCaptureActivity activity, Collection<BarcodeFormat> decodeFormats,
                                    Map<DecodeHintType, ?> baseHints, String characterSet, CameraManager cameraManager, boolean isAr) {
        this.activity = activity;
        decodeThread = new DecodeThread(activity, decodeFormats, baseHints, characterSet);
        decodeThread.start();
        // SUCCESS is set before restartPreview so that restartPreviewAndDecode passes its state
        // check and issues the first frame request in scan mode.
        state = State.SUCCESS;
        this.cameraManager = cameraManager;
        this.isAr = isAr;
        // Start ourselves capturing previews and decoding.
        cameraManager.startPreview();
        restartPreview();
    }

    @Override
    public void handleMessage(Message message) {
        switch (message.what) {
            case 1: // request the next frame for decoding
                // In AR mode a decode miss must not start new decode requests, so the message is
                // dropped.
                if (!isAr) {
                    state = State.PREVIEW;
                    cameraManager.requestPreviewFrame(decodeThread.getHandler(), 0);
                }
                break;
            case 2: // decode succeeded
                state = State.SUCCESS;
                activity.handleDecode((String) message.obj);
                break;
            case 7: // AR capture
                restartArCapture();
                break;
            case 8: // AR capture succeeded
                state = State.SUCCESS;
                if (activity instanceof ArSupportCaptureActivity) {
                    activity.handleAr((byte[]) message.obj, message.arg1, message.arg2);
                }
                // Once the activity has the AR frame, the AR preview is stopped until
                // restartPreview runs again in AR mode.
                stopArPreview();
                break;
            case 5: // restart preview
                restartPreview();
                break;
        }
    }

    public void switchScanMode(boolean isAr) {
        this.isAr = isAr;
        // Resetting to SUCCESS lets restartPreview issue a fresh frame request even if one was
        // outstanding in the old mode.
        state = State.SUCCESS;
        restartPreview();
    }

    public void quitSynchronously() {
        // DONE keeps restartPreviewAndDecode from requesting frames; the preview stops before the
        // decode thread gets quit code 4, and the join waits up to 500 ms.
        state = State.DONE;
        cameraManager.stopPreview();
        Message quit = Message.obtain(decodeThread.getHandler(), 4);
        quit.sendToTarget();
        try {
            // Wait at most half a second; should be enough time, and onPause() will timeout quickly
            decodeThread.join(500L);
        } catch (InterruptedException e) {
            // continue
        }

        // Only an AR handler that was ever created gets the same quit code 4.
        if (arCaptureHandler != null) {
            Message.obtain(arCaptureHandler, 4).sendToTarget();
        }

        // Be absolutely sure we don't send any queued up messages
        removeMessages(2);
        removeMessages(1);
        removeMessages(5);
        removeMessages(7);
        removeMessages(8);
    }

    private void restartPreview() {
        // Scan mode restarts decoding and also stops any AR preview left from AR mode; AR mode
        // starts the AR preview instead.
        if (!isAr) {
            restartPreviewAndDecode();
            stopArPreview();
        } else {
            restartArPreview();
        }
    }

    private void restartPreviewAndDecode() {
        if (state == State.SUCCESS) {
            state = State.PREVIEW;
            cameraManager.requestPreviewFrame(decodeThread.getHandler(), 0);
            activity.drawViewfinder();
        }
    }

    private void restartArPreview() {
        // Created on first use and kept for later AR previews and captures.
        if (arCaptureHandler == null) {
            arCaptureHandler = new ArCaptureHandler(activity);
        }
        arCaptureHandler.startArPreview();
        if(activity instanceof ArSupportCaptureActivity){
            activity.drawArView();
        }
    }

    private void stopQrPreivew() {

    }

    private void stopArPreview() {
        if (arCaptureHandler != null) {
            arCaptureHandler.stopArPreview();
        }
    }

    private void restartArCapture() {
        if (arCaptureHandler == null) {
            arCaptureHandler = new ArCaptureHandler(activity);
        }
        // Marks a request as outstanding and asks for the next preview frame under code 7, aimed
        // at the AR handler rather than the decode thread.
        state = State.PREVIEW;
        cameraManager.requestPreviewFrame(arCaptureHandler, 7);
    }

}
