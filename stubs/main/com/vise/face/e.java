/*
 * Stand-in for the face-detection library's camera check listener (com.vise.face.e): told whether
 * the camera permission is granted and whether the camera has the pixels asked for.
 */
package com.vise.face;

public interface e {
    void checkPermission(boolean isSuccess);

    void checkPixels(long pixels, boolean isSuccess);
}
