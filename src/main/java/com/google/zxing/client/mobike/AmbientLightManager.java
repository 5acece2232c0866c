/*
 * Turns the camera torch on and off from light-sensor readings while the scanner runs. start
 * registers this listener, but only in AUTO front-light mode and only when the device has a light
 * sensor. onSensorChanged acts only while the camera manager passed to start is set and open. stop
 * unregisters the listener and drops that camera manager.
 */
package com.google.zxing.client.mobike;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.google.zxing.client.mobike.camera.CameraManager;
import com.google.zxing.client.mobike.camera.FrontLightMode;

/**
 * In {@link FrontLightMode#AUTO} turns the flash on when the light sensor finds it too dark to
 * scan, and off again when it is bright enough.
 */
final class AmbientLightManager implements SensorEventListener {

    /**
     * Readings between 45 and 450 lux leave the torch as it is, so a reading that hovers near one
     * threshold doesn't keep switching it.
     */
    private static final float TOO_DARK_LUX = 45.0f;
    private static final float BRIGHT_ENOUGH_LUX = 450.0f;

    private final Context context;
    private CameraManager cameraManager;
    private Sensor lightSensor;

    AmbientLightManager(Context context) {
        this.context = context;
    }

    void start(CameraManager cameraManager) {
        this.cameraManager = cameraManager;
        // In other modes lightSensor stays null, so stop only clears cameraManager.
        if (Preferences.frontLightMode == FrontLightMode.AUTO) {
            SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
            lightSensor = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
            // getDefaultSensor returns null on devices without a light sensor, and then nothing is
            // registered.
            if (lightSensor != null) {
                sensorManager.registerListener(this, lightSensor, SensorManager.SENSOR_DELAY_NORMAL);
            }
        }
    }

    void stop() {
        if (lightSensor != null) {
            SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
            sensorManager.unregisterListener(this);
            // Clearing the sensor makes a second stop call skip the unregister.
            lightSensor = null;
        }
        cameraManager = null;
    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        // For a light sensor, values[0] is the ambient light in lux.
        float lux = sensorEvent.values[0];
        // Readings that arrive before the camera opens or after stop are ignored.
        if (cameraManager != null && cameraManager.isOpen()) {
            if (lux <= TOO_DARK_LUX) {
                cameraManager.setTorch(true);
            } else if (lux >= BRIGHT_ENOUGH_LUX) {
                cameraManager.setTorch(false);
            }
        }
    }

    /**
     * Accuracy changes don't affect the torch decision.
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
