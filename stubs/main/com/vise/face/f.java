/*
 * Stand-in for the face-detection library's data listener (com.vise.face.f): gets the faces of
 * each detection, mapped onto the preview.
 */
package com.vise.face;

public interface f {
    void onDetectorData(b data);
}
