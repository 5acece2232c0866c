/*
 * Uses the accelerometer to decide when to capture a frame in AR mode. While the preview is armed,
 * any reading that moves more than 0.6 on an axis reposts the capture runnable. The runnable
 * therefore fires only after about two seconds without such movement, and then sends message 7 to
 * the activity's handler. A second runnable shows a reminder toast every five seconds until a
 * capture is requested. Frames that come back here as message 7 are forwarded to the activity's
 * handler as message 8. Message 4 unregisters the sensor and cancels both runnables.
 */
package com.google.zxing.client.mobike.ar;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.google.zxing.client.mobike.ArSupportCaptureActivity;
import com.meituan.mobike.R;

public class ArCaptureHandler extends Handler implements SensorEventListener {

    private static final long TWO_SECOND = 2000;
    private static final long FIVE_SECOND = 5000;
    /**
     * Per-axis change between consecutive readings that counts as movement. For example, a Y
     * change of 0.7 restarts the countdown, while 0.5 on every axis leaves it running.
     */
    private static final float MOVE_THRESHOLD = 0.6f;
    private boolean startCapture;

    /**
     * Previous readings, updated only while startCapture is true. They start at 0, so the first
     * reading taken under gravity normally counts as movement.
     */
    private float lastX;
    private float lastY;
    private float lastZ;

    private ArSupportCaptureActivity activity;

    private SensorManager sensorManager;

    public ArCaptureHandler(ArSupportCaptureActivity activity) {
        this.activity = activity;
        this.sensorManager = (SensorManager) activity.getApplicationContext().getSystemService(Context.SENSOR_SERVICE);
        // Registration starts in the constructor. Events are still ignored until startArPreview
        // sets startCapture.
        registerSensor();
    }

    public void registerSensor() {
        Sensor accelerometerSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (accelerometerSensor != null) {
            sensorManager.registerListener(this, accelerometerSensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    public void unRegisterSensor() {
        Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (sensor != null) {
            // unregisterListener(this) removes this listener from every sensor. It runs only when
            // an accelerometer exists, which is the same condition under which registration
            // happened.
            sensorManager.unregisterListener(this);
        }
    }

    public void startArPreview() {
        startCapture = true;
        // Removing before posting leaves only one pending instance of each runnable, even if
        // startArPreview is called repeatedly.
        removeCallbacks(previewFrameRunnable);
        postDelayed(previewFrameRunnable, TWO_SECOND);
        removeCallbacks(timeoutRemindRunnable);
        postDelayed(timeoutRemindRunnable, FIVE_SECOND);
    }

    public void stopArPreview() {
        startCapture = false;
        removeCallbacks(previewFrameRunnable);
        removeCallbacks(timeoutRemindRunnable);
    }

    private Runnable previewFrameRunnable = new Runnable() {
        @Override
        public void run() {
            if (startCapture) {
                // The capture request goes out only if the activity is alive and has a handler.
                // Otherwise nothing is sent and the reminder keeps running.
                if (activity != null && !activity.isFinishing() && activity.getHandler() != null) {
                    activity.getHandler().sendEmptyMessage(7); // AR capture
                    // Once a capture is requested the reminder is cancelled. This runnable does
                    // not repost itself; further movement followed by stillness triggers it again.
                    removeCallbacks(timeoutRemindRunnable);
                }
            }
        }
    };

    private Runnable timeoutRemindRunnable = new Runnable() {
        @Override
        public void run() {
            if (startCapture) {
                if (activity != null && !activity.isFinishing()) {
                    Toast.makeText(activity, activity.getString(R.string.zxing_ar_timeout_remind), Toast.LENGTH_SHORT).show();
                    removeCallbacks(this);
                    // The reminder re-arms itself, so it repeats every five seconds while
                    // capturing until a capture request or stopArPreview cancels it.
                    postDelayed(this, FIVE_SECOND);
                }
            }
        }
    };

    @Override
    public void handleMessage(Message message) {
        switch (message.what) {
            case 7: // the captured frame
                // The message must carry the frame bytes in obj and the width and height in arg1
                // and arg2. They are passed on unchanged when both the data and the activity's
                // handler are present.
                byte[] data = (byte[]) message.obj;
                int width = message.arg1;
                int height = message.arg2;

                Handler handler = activity.getHandler();
                if (data != null && handler != null) {
                    Message.obtain(handler, 8, width, height, data).sendToTarget();
                }
                break;
            case 4: // quit
                // Unlike stopArPreview, this also detaches the sensor listener, but it leaves
                // startCapture unchanged.
                unRegisterSensor();
                removeCallbacks(previewFrameRunnable);
                removeCallbacks(timeoutRemindRunnable);
                break;
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Outside an armed preview the readings are dropped without updating lastX/Y/Z.
        if(!startCapture){
            return;
        }

        float currentX = event.values[0];
        float currentY = event.values[1];
        float currentZ = event.values[2];

        float deltaX = currentX - lastX;
        float deltaY = currentY - lastY;
        float deltaZ = currentZ - lastZ;

        if (Math.abs(deltaX) > MOVE_THRESHOLD
                || Math.abs(deltaY) > MOVE_THRESHOLD
                || Math.abs(deltaZ) > MOVE_THRESHOLD) {
            removeCallbacks(previewFrameRunnable);
            // Reposting cancels the pending capture and starts a new two-second wait. Continuous
            // movement therefore keeps postponing the capture.
            postDelayed(previewFrameRunnable, TWO_SECOND);
        }

        lastX = currentX;
        lastY = currentY;
        lastZ = currentZ;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }
}
