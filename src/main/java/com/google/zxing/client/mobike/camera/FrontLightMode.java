package com.google.zxing.client.mobike.camera;

/**
 * When the flash is used as a front light while scanning: always, when the light sensor finds it
 * dark, or never.
 */
public enum FrontLightMode {
    ON,
    AUTO,
    OFF
}
