package com.google.zxing.client.mobike;

/**
 * The smoothing filter of the decode loop, sized for the framing rect in the preview.
 */
final class GaussianBlur {

    private final int width;
    private final int height;

    GaussianBlur(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
