/*
 * Notifies a listener the first time the ambient light drops below 10 lux. All state is static, so
 * at most one listener is registered at any time. initLigthSensor first drops the previous
 * registration, then registers a new sensor listener. The first dark reading unregisters that
 * listener and calls openLigth, so each init yields at most one call.
 */
package com.google.zxing.client.mobike.camera;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Watches the light sensor once the camera is open and tells the listener, once, when it gets dark
 * enough to want the flashlight.
 */
public class LigthSensorManager {

    /**
     * The comparison is strict, so a reading of exactly 10 lux doesn't trigger.
     */
    private static final float DARK_LUX = 10.0f;

    /**
     * Both fields are static and guarded by the class lock through the static synchronized
     * methods.
     */
    private static SensorManager sensorManager;
    private static SensorEventListener sensorListener;

    public interface LigthListener {
        void openLigth();
    }

    public static synchronized void initLigthSensor(Context context, final LigthListener listener) {
        // A new scanner replaces the listener of the last one.
        release();
        SensorManager manager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        // With no sensor service or no light sensor, nothing is registered and the listener is
        // never called.
        Sensor sensor = manager == null ? null : manager.getDefaultSensor(Sensor.TYPE_LIGHT);
        if (sensor == null) {
            return;
        }
        sensorManager = manager;
        sensorListener = new SensorEventListener() {
            @Override
            public void onSensorChanged(SensorEvent event) {
                if (event.values[0] < DARK_LUX) {
                    // Unregistering happens before the callback, so if the listener calls
                    // initLigthSensor again, its new registration isn't undone by this release.
                    release();
                    listener.openLigth();
                }
            }

            @Override
            public void onAccuracyChanged(Sensor sensor, int accuracy) {
            }
        };
        manager.registerListener(sensorListener, sensor, SensorManager.SENSOR_DELAY_NORMAL);
    }

    /**
     * With nothing registered, this only clears the fields, so it can be called any number of
     * times.
     */
    private static synchronized void release() {
        if (sensorManager != null) {
            sensorManager.unregisterListener(sensorListener);
        }
        sensorManager = null;
        sensorListener = null;
    }
}
