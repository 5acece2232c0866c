/*
 * Runs the face photo screen against CameraDevice, which supplies a drawn scene and the face
 * rectangles the detector reports; Launcher hosts the app before each test. hintFor sets one face
 * and clears the distance hint, then waits for new hint text, so each call reads the hint for that
 * face only. photo waits for a well placed face to bring up the confirm button. The main test
 * checks the saved files, the upload, a retake and a failed upload. The second test checks that a
 * camera with too small picture sizes closes the screen.
 */
package com.prinolix.qrcode.neimeng.huhehaote.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Dialog;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.view.View;
import android.widget.TextView;

import com.prinolix.qrcode.neimeng.huhehaote.Launcher;
import com.prinolix.qrcode.neimeng.huhehaote.R;
import com.prinolix.qrcode.neimeng.huhehaote.backend.BackendServer;
import com.prinolix.qrcode.neimeng.huhehaote.backend.FileUploads;
import com.prinolix.qrcode.neimeng.huhehaote.devices.CameraDevice;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class FaceDetectorActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private FaceDetectorActivity activity;

    @Before
    public void host() throws Exception {
        Launcher.host(app);
    }

    private String hintFor(Rect face) throws Exception {
        CameraDevice.faces(face);
        TextView hint = activity.findViewById(R.id.face_detector_distance);
        // Clearing the hint is what lets the wait below tell a fresh hint from the previous one;
        // without it the wait would end at once on the old text.
        hint.setText("");
        Launcher.runUntil(() -> hint.length() > 0, 2000);
        return hint.getText().toString();
    }

    private boolean shows(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Waits for the photo that a well placed face takes, a second after its hint. */
    private void photo(Rect face) throws Exception {
        assertEquals("优秀！可以拍照了", hintFor(face));
        assertTrue(Launcher.runUntil(() -> shows(R.id.ib_sure), 5000));
    }

    private int[] avatarSize(File avatar) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // With inJustDecodeBounds set, decodeFile fills only outWidth and outHeight and builds no
        // bitmap, so the size is read without loading the image.
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(avatar.getPath(), bounds);
        return new int[]{bounds.outWidth, bounds.outHeight};
    }

    @Test
    public void hintsTheDistanceTakesThePhotoAndUploadsTheAvatar() throws Exception {
        // a person in the middle of a 480x640 scene, as the phone held upright sees it
        BufferedImage scene = new BufferedImage(480, 640, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = scene.createGraphics();
        g.setColor(Color.CYAN);
        g.fillRect(0, 0, 480, 640);
        g.setColor(Color.ORANGE);
        // The oval spans x 160 to 320 and y 240 to 400, the same box that is given to photo below
        // as the well placed face.
        g.fillOval(160, 240, 160, 160);
        g.dispose();
        CameraDevice.scene(scene);
        activity = Robolectric.buildActivity(FaceDetectorActivity.class).setup().get();

        // A 40 by 40 box in the middle is too small and gets the too-far hint; a box toward the
        // upper left gets the hint to put the face inside the frame.
        assertEquals("距离镜头太远，请将镜头离近一些", hintFor(new Rect(220, 300, 260, 340)));
        assertEquals("请将面部置于线框内", hintFor(new Rect(40, 40, 200, 240)));
        photo(new Rect(160, 240, 320, 400));
        assertTrue(shows(R.id.ib_cancel));
        assertEquals(View.GONE, activity.findViewById(R.id.face_detector_chage).getVisibility());
        File dir = new File(app.getExternalCacheDir(), "face");
        File avatar = new File(dir, "avatar.jpg");
        assertTrue(new File(dir, "photo.jpg").length() > 0);
        int[] size = avatarSize(avatar);
        assertTrue(size[0] > 0);
        assertEquals(size[0], size[1]);

        activity.findViewById(R.id.ib_sure).performClick();
        // photoUrl is read by reflection. Once it is set, its last path segment names the file
        // that FileUploads stored, and that file must equal the avatar byte for byte.
        assertTrue(Launcher.runUntil(() -> ReflectionHelpers.getField(activity, "photoUrl") != null, 5000));
        String url = ReflectionHelpers.getField(activity, "photoUrl");
        File uploaded = new File(FileUploads.DIR, url.substring(url.lastIndexOf('/') + 1));
        assertArrayEquals(Files.readAllBytes(avatar.toPath()), Files.readAllBytes(uploaded.toPath()));
        assertFalse(ReflectionHelpers.<Dialog>getField(activity, "dialog").isShowing());

        // retake: back to the preview, which takes the next photo; a face low in the frame still
        // gives a square avatar from inside the photo
        activity.findViewById(R.id.ib_cancel).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.ib_sure).getVisibility());
        assertTrue(shows(R.id.face_detector_chage));
        // This face reaches y 470, low in the 640 high frame, yet the avatar must come out the
        // same size as the first one.
        photo(new Rect(168, 354, 312, 470));
        assertArrayEquals(size, avatarSize(avatar));

        // an upload that fails toasts and retakes
        BackendServer.stop();
        try {
            activity.findViewById(R.id.ib_sure).performClick();
            assertTrue(Launcher.runUntil(() -> !shows(R.id.ib_sure), 5000));
            assertEquals(app.getString(R.string.net_connect_failed), ShadowToast.getTextOfLatestToast());
            assertTrue(shows(R.id.face_detector_chage));
        } finally {
            BackendServer.start();
        }
    }

    @Test
    public void aCameraUnderThreeMegapixelsClosesTheScreen() {
        // Both sizes fall under three megapixels: 1600x1200 is 1,920,000 pixels and 1280x960 is
        // 1,228,800. With neither meeting the requirement, the screen toasts and finishes.
        CameraDevice.pictureSizes("1600x1200,1280x960");
        activity = Robolectric.buildActivity(FaceDetectorActivity.class).setup().get();
        assertEquals("手机相机像素达不到要求！", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }
}
