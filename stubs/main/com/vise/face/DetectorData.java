/*
 * Stand-in for the face-detection library's detection data: the faces the camera
 * found, as rectangles in the preview's coordinates (none when no face is in sight).
 */
package com.vise.face;

import android.graphics.Rect;

public class DetectorData {
    private final Rect[] faces;

    public DetectorData(Rect[] faces) {
        this.faces = faces;
    }

    /** The faces, largest score first as the camera reports them. */
    public Rect[] getFaceRectList() {
        return faces;
    }
}
