/*
 * Stand-in for the face-detection library's camera check listener: told whether
 * the camera permission is granted and whether the camera has the pixels asked for.
 */
package com.vise.face;

public interface ICameraCheckListener {
    void checkPermission(boolean isSuccess);

    void checkPixels(long pixels, boolean isSuccess);
}
