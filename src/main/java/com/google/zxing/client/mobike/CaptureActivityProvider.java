/*
 * Lists what the decode code needs from its host screen; the asset and file methods match
 * Activity's own signatures, so an Activity subclass such as CaptureActivity gets them by
 * inheritance.
 */
package com.google.zxing.client.mobike;

import android.content.res.AssetManager;
import android.os.Handler;

import com.google.zxing.client.mobike.camera.CameraManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

public interface CaptureActivityProvider {
    AssetManager getAssets();

    File getFilesDir();

    FileOutputStream openFileOutput(String fileName, int mode) throws FileNotFoundException;

    String getReportImageToken();

    String getReportImageDeviceId();

    Handler getHandler();

    CameraManager getCameraManager();

    void scanBegin();

    void scanSuccess();
}
