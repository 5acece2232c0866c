/*
 * Stand-in for the face-detection library's data listener: gets the faces of
 * each detection, mapped onto the preview.
 */
package com.vise.face;

public interface IDataListener {
    void onDetectorData(DetectorData data);
}
