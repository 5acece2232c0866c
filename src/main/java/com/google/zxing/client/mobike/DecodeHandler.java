/*
 * Decodes preview frames sent as message 0, using native readers reached through JniUtil: a QR
 * reader on the luminance data first, then a 1D reader on a downscaled, rotated copy. Each outcome
 * goes back to the host's handler, code 2 with the text on success or code 1 on a miss, so frames
 * are decoded one at a time. Finder points from the QR reader also drive camera zoom after several
 * frames where the code looks small. Message 4 stops the handler and quits its thread's looper.
 */
package com.google.zxing.client.mobike;

import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;

import java.util.Map;

import net.sourceforge.zbar.JniUtil;

/**
 * Decodimg Native Inside.
 */
final class DecodeHandler extends Handler {
    private static final String TAG = DecodeHandler.class.getSimpleName();
    private final CaptureActivityProvider activity;
    private final MultiFormatReader multiFormatReader;
    private GaussianBlur gb; // 滤波算法

    private int count = 0;
    private int[] finderPatterns;
    private int zoom_count = 0;
    private int resize_count = 0;
    /**
     * Cleared by the quit message; any messages still queued behind it are then ignored.
     */
    private boolean running = true;


    DecodeHandler(CaptureActivityProvider activity, Map<DecodeHintType, Object> hints) {
        multiFormatReader = new MultiFormatReader();
        multiFormatReader.setHints(hints);
        this.activity = activity;
        // The host's camera manager must already have a framing rect in preview when this handler
        // is built, since its size is passed to GaussianBlur.
        Rect framingRect = activity.getCameraManager().getFramingRectInPreview();
        gb = new GaussianBlur(framingRect.width(), framingRect.height());
    }

    @Override
    public void handleMessage(Message message) {
        if (!running) {
            return;
        }
        switch (message.what) {
            case 0: { // decode
                this.decode((byte[]) message.obj, message.arg1, message.arg2);
                break;
            }
            case 4: { // quit
                this.running = false;
                // Quits the looper of the thread handling this message, which ends that thread's
                // message loop.
                Looper.myLooper().quit();
                break;
            }
        }
    }

    private void decode(byte[] previewData, int previewWidth, int previewHeight) {
        // scanBegin fires for every frame, including null ones.
        this.activity.scanBegin();

        if (previewData == null) {
            // A null frame counts as a miss, so the host is asked for the next frame.
            this.launchResult(null);
            return;
        }
        // 解码
        final PlanarYUVLuminanceSource source = this.activity.getCameraManager().
                buildLuminanceSource(previewData, previewWidth, previewHeight);
        // Without a source the frame counts as a miss, so the next frame is requested.
        if (source == null) {
            this.launchResult(null);
            return;
        }
        byte[] data = source.getMatrix();
        int width = source.getWidth();
        int height = source.getHeight();

        JniUtil jni = new JniUtil();
        // Buffer the native QR reader fills; index 0 is read as the count of (x, y) pairs stored
        // from index 1 onward.
        int finderPatterns[] = new int[300];

        long start = System.currentTimeMillis();
        //-----------MTQRcodeReader-----------
        String result = jni.MTQRcodeReader(width, height, data, finderPatterns);
        if (result != null) {
            this.launchResult(result);
            return;
        }
        //----------OneDreader---------------
        if (height > 400 || width > 400) {
            // If either side is above 400, the whole image is scaled to exactly 400 x 400 without
            // keeping its aspect, so 640 x 480 also becomes 400 x 400.
            byte dst[] = new byte[400 * 400];
            jni.resize(width, height, data, 400, 400, dst);
            data = dst;
            width = 400;
            height = 400;
        }
        byte dstrot[] = new byte[width * height];
        // The rotated buffer has width and height swapped, so the 1D reader below is given height
        // first, then width.
        jni.rot90(width, height, data, height, width, dstrot);

        result = jni.MTOnedReader(height, width, dstrot, 999);
        long end = System.currentTimeMillis();
        // With a pair count below 300, the spread of the finder points gives the ratio; otherwise
        // 1 is used, which resets the zoom run.
        float proportion = (finderPatterns[0] < finderPatterns.length) ? GetFinderScale(finderPatterns, source) : 1;
        IfZoom(proportion);
        count += 1;
        this.launchResult(result);
    }

    private void launchResult(String result) {
        final Handler handler = this.activity.getHandler();

        if (result != null) {
            long end = System.currentTimeMillis();
            if (handler != null) {
                // Success is reported and delivered only when the host has a handler; without one
                // nothing is sent, not even a request for the next frame.
                this.activity.scanSuccess();
                Message msg = Message.obtain(handler, 2, result);
                msg.sendToTarget();
            }
        } else {
            if (handler != null) {
                Message msg = Message.obtain(handler, 1);
                msg.sendToTarget();
            }
        }
    }

    public float GetFinderScale(int finderPatterns[], PlanarYUVLuminanceSource source) {
        // Starting max at 0 and min at the full size means that, if no points are read, each span
        // equals the full size and the ratio is 1.
        int maxFinderX = 0, minFinderX = source.getWidth(),
                maxFinderY = 0, minFinderY = source.getHeight();
        // Points are read only when the count is at least 3, for at most 151 pairs, and each index
        // is checked against the 300-slot buffer.
        for (int i = 0; (finderPatterns[0] > i) && (finderPatterns[0] >= 3) && i <= 150; i++) {
            if ((2 * i + 1) < 300) {
                maxFinderX = (finderPatterns[(2 * i) + 1] > maxFinderX) ? finderPatterns[(2 * i) + 1] : maxFinderX;
                minFinderX = (finderPatterns[(2 * i) + 1] < minFinderX) ? finderPatterns[(2 * i) + 1] : minFinderX;
            }
            if (((2 * i) + 2) < 300) {
                maxFinderY = (finderPatterns[((2 * i) + 2)] > maxFinderY ? finderPatterns[((2 * i) + 2)] : maxFinderY);
                minFinderY = (finderPatterns[((2 * i) + 2)] < minFinderY ? finderPatterns[((2 * i) + 2)] : minFinderY);
            }
        }
        // Each span is taken as a share of the source size and the larger share wins: x values
        // from 100 to 250 in a source 600 wide give 150 / 600 = 0.25.
        float Xratio = (float) Math.abs(maxFinderX - minFinderX) / source.getWidth();
        float Yratio = (float) Math.abs(maxFinderY - minFinderY) / source.getHeight();
        return Xratio > Yratio ? Xratio : Yratio;

    }

    public void IfZoom(float ratio) {
        // A ratio under 0.4 must repeat for five frames in a row; any other ratio resets the run.
        if (ratio < 0.4) {
            zoom_count++;
        } else {
            zoom_count = 0;
        }
        //连续5帧返回比例系数<0.4则拉取摄像头zoom
        if (zoom_count == 5) {
            zoom_count = 0;
            // The zoom value grows as the code shrinks: five frames at 0.25 give 50 / 0.25 = 200,
            // and the run restarts from zero. Camera errors are swallowed.
            int cameraZoom = (int) (50 / ratio);
            try {
                this.activity.getCameraManager().cameraZoom(cameraZoom);
            } catch (Exception e) {
            }

        }
        // 比例系数在0.5到1之间时累计resize_count
        if (ratio > 0.5 && ratio < 1) {
            // Frames with a ratio strictly between 0.5 and 1 build a separate run, which resets on
            // any other ratio.
            resize_count++;
        } else {
            resize_count = 0;
        }
    }

}
