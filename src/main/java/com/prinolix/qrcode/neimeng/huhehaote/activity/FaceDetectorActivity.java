/*
 * Runs a face-detection camera preview, guides the user by the position and size of the first
 * detected face, and takes a photo automatically one second after the face sits well in the frame.
 * The detector's data listener stores each result in mDetectorData and wakes the main-looper
 * handler. The handler checks the face and, when it is placed well, schedules tackePhoto on the
 * Timer. The JPEG then flows through saveImage, getImage, scaleImage, compressImage and
 * rotaingImageView, which write a full photo and a square face crop to the cache. Confirming
 * uploads the crop and keeps the returned URL; a failed upload or cancel restarts the preview
 * through reTackPhoto.
 */
package com.prinolix.qrcode.neimeng.huhehaote.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.android.tu.loadingdialog.LoadingDailog;
import com.vise.face.CameraPreview;
import com.vise.face.DetectorData;
import com.vise.face.DetectorProxy;
import com.vise.face.ICameraCheckListener;
import com.vise.face.IDataListener;
import com.vise.log.ViseLog;
import com.vise.utils.display.Screen;
import com.prinolix.qrcode.neimeng.huhehaote.R;
import com.prinolix.qrcode.neimeng.huhehaote.bigtools.ToastUtils;
import com.prinolix.qrcode.neimeng.huhehaote.net.action.FileUploadAction;
import com.prinolix.qrcode.neimeng.huhehaote.parent.NormalTitleActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * 人脸识别
 */
public class FaceDetectorActivity extends NormalTitleActivity implements FileUploadAction.Inter_fileupload {


    private CameraPreview mFace_detector_preview;
    private ImageButton mFace_detector_take_photo;

    private ImageButton face_detector_chage;


    private ImageButton ib_cancel;
    private ImageButton ib_sure;
    private TextView mFace_detector_distance;
    /**
     * True while the screen waits for a well-placed face; the handler sets it false once a capture
     * is scheduled so later frames schedule no more, and reTackPhoto sets it back.
     */
    private boolean isPhoto = true;
    /**
     * Full rotated photo and square face crop written by compressImage; reTackPhoto clears both
     * references.
     */
    private File pictureFile;
    private File avatarFile;
    private Context mContext;
    private DetectorProxy mDetectorProxy;
    /**
     * Latest detector result, written by the data listener and read both by the handler and by
     * saveImage to pick the crop rectangle.
     */
    private DetectorData mDetectorData;
    private String idcardAUrl;//证件正面url

    private String photoUrl;//头像Url

    private LoadingDailog dialog;
    /**
     * Single Timer shared by every scheduled capture; cancelled in onDestroy so no pending capture
     * fires after the screen is gone.
     */
    private Timer timer = new Timer();
    private LoadingDailog.Builder loadBuilder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_face_detector);
        // Non-cancelable progress dialog shown while the avatar uploads and dismissed in both
        // upload callbacks.
        loadBuilder = new LoadingDailog.Builder(this).setMessage("人脸图像对比中请稍候").setCancelable(false);
        dialog = loadBuilder.create();
        idcardAUrl = getIntent().getStringExtra("idcardaurl");
        mContext = this;
        init();
    }

    protected void init() {
        mFace_detector_preview = (CameraPreview) findViewById(R.id.face_detector_preview);
        mFace_detector_take_photo = (ImageButton) findViewById(R.id.face_detector_take_photo);
        // The manual capture button starts hidden, so captures normally come from the handler's
        // timer task.
        mFace_detector_take_photo.setVisibility(View.INVISIBLE);
        face_detector_chage = (ImageButton) findViewById(R.id.face_detector_chage);

        ib_cancel = (ImageButton)findViewById(R.id.ib_cancel);
        ib_sure = (ImageButton)findViewById(R.id.ib_sure);

        mFace_detector_distance = (TextView) findViewById(R.id.face_detector_distance);
        setTitle("人脸图像拍摄");

        // 切换摄像头
        face_detector_chage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // 只有一个摄像头时无法切换
                if (Camera.getNumberOfCameras() == 1) {
                    return;
                }

                // The proxy is built at the end of init, so a tap can arrive only after it exists;
                // the guard still avoids a null call.
                if (mDetectorProxy == null) {
                    return;
                }
                // The camera is closed before the id changes and reopened after, so the proxy
                // never holds two cameras at once.
                mDetectorProxy.closeCamera();
                // A front-facing camera switches to back and anything else switches to front.
                if (Camera.CameraInfo.CAMERA_FACING_FRONT == mDetectorProxy.getCameraId()) {
                    mDetectorProxy.setCameraId(Camera.CameraInfo.CAMERA_FACING_BACK);
                } else {
                    mDetectorProxy.setCameraId(Camera.CameraInfo.CAMERA_FACING_FRONT);
                }
                mDetectorProxy.openCamera();

            }
        });

        ib_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reTackPhoto();
            }
        });

        ib_sure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uploads only the square crop, under its file name "avatar.jpg", which is the key
                // onFileUploadSucces reads from the response's pathList.
                dialog.show();
                List<File> fileList = new ArrayList<File>();
                fileList.add(avatarFile);
                new FileUploadAction(FaceDetectorActivity.this,FaceDetectorActivity.this).sendAction(avatarFile.getName(),fileList);
            }
        });
        mFace_detector_take_photo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                tackePhoto();
            }
        });
        // The proxy reports to checkPixels whether the camera reaches 3,000,000 pixels, starts on
        // the front camera, and draws the detected face rectangle on the preview.
        mDetectorProxy = new DetectorProxy.Builder<>(mFace_detector_preview)
                .setMinCameraPixels(3000000L)
                .setCheckListener(mCameraCheckListener)
                .setDataListener(mDataListener)
                .setCameraId(Camera.CameraInfo.CAMERA_FACING_FRONT)//前后置摄像头
                .setDrawFaceRect(true)
                .build();

    }


    @Override
    protected void onStart() {
        super.onStart();
        //keep screen on
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (null != mDetectorProxy) {
            // Paired with release() in onPause so the proxy runs only while the activity is in the
            // foreground.
            mDetectorProxy.detector();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (null != mDetectorProxy) {
            mDetectorProxy.release();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        timer.cancel();
        System.gc();
    }

    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // After a capture is scheduled, further frames change nothing until reTackPhoto
            // re-enables checking.
            if(!isPhoto){
                return;
            }
            String distance;
            // No face in the latest frame leaves the previous hint text unchanged.
            if (mDetectorData == null || mDetectorData.getFaceRectList().length <= 0) {
                return;
            }
            DisplayMetrics dm = new DisplayMetrics();
            // Real metrics include system bars, so the thresholds below use the full physical
            // screen size.
            getWindowManager().getDefaultDisplay().getRealMetrics(dm);
            int screenWidth = dm.widthPixels;
            int screenHeight = dm.heightPixels;
            int left = mDetectorData.getFaceRectList()[0].left;
            int right = mDetectorData.getFaceRectList()[0].right;
            int top = mDetectorData.getFaceRectList()[0].top;
            int bottom = mDetectorData.getFaceRectList()[0].bottom;
            // The face rectangle is compared with screen fractions. For a 1080x2340 screen, it is
            // too close when wider than 2160 or taller than 780. It is too far when narrower than
            // 216 or shorter than 390. It is off-centre when left is below 216, right above 864,
            // top below 585 or bottom above 1755. Otherwise it is accepted.
            if (right - left > 2 * screenWidth) {
                distance = "距离镜头太近，请将镜头离远一些";//太近
            } else if (bottom - top > screenHeight/3) {
                distance = "距离镜头太近，请将镜头离远一些";//太近
            } else if (right - left < screenWidth/5 || bottom - top < screenHeight/6) {
                distance = "距离镜头太远，请将镜头离近一些";
            } else if (left < screenWidth/5 || right > 4 * screenWidth / 5 || top < screenHeight/4 ||
                    bottom >  3 * screenHeight / 4) {
                distance = "请将面部置于线框内";
            } else {
                distance = "优秀！可以拍照了";
                // Cleared before scheduling so the next frames, which keep arriving during the
                // one-second wait, cannot schedule a second capture.
                isPhoto = false;
                TimerTask task = new TimerTask(){
                    public void run() {
                        tackePhoto();
                    }
                };
                // The capture runs one second later on the Timer's own thread, not the main
                // thread; the one Timer of the screen is cancelled when it is destroyed.
                timer.schedule(task, 1000);
            }
            mFace_detector_distance.setText(distance);
        }
    };

    public void tackePhoto(){
        Camera.ShutterCallback shutterCallback = new Camera.ShutterCallback() {
            @Override
            public void onShutter() {

            }
        };
        //拍摄Bitmap
        mFace_detector_preview.getCamera().takePicture(shutterCallback, null,
                new Camera.PictureCallback() {
                    @Override
                    public void onPictureTaken(byte[] data, Camera camera) {
                        //关闭显示
                        mFace_detector_preview.stopPreview();
                        //保存缓存图片并剪切压缩
                        saveImage(data);

                        // Cancel and confirm appear only after a capture, and camera switching is
                        // hidden until reTackPhoto restores it.
                        ib_cancel.setVisibility(View.VISIBLE);
                        ib_sure.setVisibility(View.VISIBLE);
                        face_detector_chage.setVisibility(View.GONE);

                    }
                });
    }

    //保存缓存图片并剪切压缩
    private void saveImage(byte[] data) {
        //建立本地缓存文件夹
        pictureFile = getOutputFile(mContext,"face", "photo.jpg");
        // Both files live in the same "face" cache folder under fixed names, so each capture
        // replaces the previous pair.
        avatarFile = getOutputFile(mContext,"face", "avatar.jpg");
        // getOutputFile returns null when the folder cannot be created, and then nothing is
        // decoded or written.
        if (pictureFile == null || avatarFile == null) {
            return;
        }
        if (pictureFile.exists()) {
            //如果文件存在，删除它，可以防止错误
            pictureFile.delete();
        }
        if (avatarFile.exists()) {
            //如果文件存在
            avatarFile.delete();
        }
        //设置默认的Rect，相当于原始的Bitmap
        Rect rect = new Rect();
        // A face rectangle with a positive right edge is used for the crop; otherwise the empty
        // Rect makes compressImage cut a centred square.
        if (mDetectorData != null && mDetectorData.getFaceRectList() != null &&
                mDetectorData.getFaceRectList().length > 0 && mDetectorData.getFaceRectList()[0].right > 0) {
            rect = mDetectorData.getFaceRectList()[0];
        }
        // The photo is scaled so its short side reaches at least 1500 and its long side at least
        // 2000 pixels.
        Bitmap orgBitmap = getImage(data, rect, 1500.0f, 2000.0f, pictureFile, avatarFile);
        // Only the written files are needed afterwards, so the returned bitmap is freed at once.
        if (orgBitmap != null) {
            orgBitmap.recycle();
        }
    }

    private String getDiskCacheDir(Context context, String uniqueName) {
        String cachePath = "";
        // The external app cache is used when storage is mounted or not removable and the
        // directory exists; otherwise the internal cache directory is used.
        if ((Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                || !Environment.isExternalStorageRemovable())
                && context != null && context.getExternalCacheDir() != null) {
            cachePath = context.getExternalCacheDir().getPath();
        } else {
            if (context != null && context.getCacheDir() != null) {
                cachePath = context.getCacheDir().getPath();
            }
        }
        return cachePath + File.separator + uniqueName;
    }

    private File getOutputFile(Context context, String name, String format) {
        File mediaStorageDir = new File(getDiskCacheDir(context, name));
        // Create the storage directory if it does not exist
        if (!mediaStorageDir.exists() && !mediaStorageDir.mkdirs()) {
            return null;
        }
        return new File(mediaStorageDir.getPath() + File.separator + format);
    }

    private Bitmap getImage(byte[] data, Rect rect, float width, float height, File pictureFile, File avatarFile) {
        //将byte转换成Bitmap图片
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The image is fully decoded, and outWidth and outHeight are filled with its real size by
        // that decode.
        Bitmap orgBitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
        //图片宽高
        int realWidth = options.outWidth;
        int realHeight = options.outHeight;
        float ratio = 0;
        // Whichever way the image is oriented, the short side is matched to width and the long
        // side to height. For example, 3000x4000 gives max(0.5, 0.5) = 0.5 and 1500x2000, and
        // 4000x3000 gives the same ratio and 2000x1500.
        if (realWidth < realHeight){//自动调整到宽小于高
            ratio = Math.max(width / (float)realWidth, height / (float)realHeight);
        } else {
            ratio = Math.max(width / (float)realHeight, height / (float)realWidth);
        }
        int desiredWidth = (int)(realWidth * ratio);
        int desiredHeight = (int)(realHeight * ratio);
        //将原始Bitmap剪切压缩到指定的尺寸
        Bitmap resizeBitmap = scaleImage(orgBitmap, desiredWidth, desiredHeight);
        //如果原始Bitmap还未回收，那么释放内存
        if (orgBitmap != null && !orgBitmap.isRecycled()) {
            orgBitmap.recycle();
        }
        //压缩后的图片大小不超过1536K
        return compressImage(resizeBitmap, rect, 1536, pictureFile, avatarFile);
    }

    /**
     * @Description:压缩图片
     * @param image   原始的Bitmao
     * @param rect    设置默认的Rect，相当于原始的Bitmap
     * @param size    压缩的大小
     */
    private Bitmap compressImage(Bitmap image, Rect rect, int size, File pictureFile, File avatarFile) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // The limit is checked in whole kilobytes with truncating division, so with size 1536 a
        // stream of up to 1,573,887 bytes already stops the loop. The quality lowered here is
        // reused when writing pictureFile.
        int options = 100;
        image.compress(Bitmap.CompressFormat.JPEG, options, baos);
        //循环判断如果压缩后图片是否大于指定的kb大小,大于继续压缩
        while (baos.toByteArray().length / 1024 > size) {
            //重置baos即清空baos
            baos.reset();
            //每次都减少5
            options -= 5;
            //这里压缩options%，把压缩后的数据存放到baos中
            image.compress(Bitmap.CompressFormat.JPEG, options, baos);
        }
        FileOutputStream fos = null;
        Bitmap temp = image;
        try {
            //写入文件缓存，非头像文件
            fos = new FileOutputStream(pictureFile);
            if (mFace_detector_preview != null) {
                // A front camera rotates by the complement of the preview orientation and any
                // other camera by the orientation itself; with an orientation of 90, front images
                // turn 270 degrees and back images turn 90.
                if (mFace_detector_preview.getCameraId() == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    temp = rotaingImageView(360 - mFace_detector_preview.getDisplayOrientation(), image);
                } else {
                    temp = rotaingImageView(mFace_detector_preview.getDisplayOrientation(), image);
                }
            }
            // The rotated image is written at the quality the loop settled on; the bytes held in
            // baos are not written.
            temp.compress(Bitmap.CompressFormat.JPEG, options, fos);
        } catch (FileNotFoundException e) {
            // 文件无法创建时沿用未旋转的图片
        } finally {
            if (fos != null) {
                try {
                    fos.flush();
                    fos.close();
                } catch (IOException e) {
                }
            }
        }
        //针对头像图片切成1:1的比例返回位图数据
        float height = Screen.getScreenHeight(mContext);
        float rateHeight = temp.getHeight()/height;
        if (rect.right > 0){
            //先调整，将Rect的Y截取位置绘制成正方形（即：调整检测出来的人脸Rect，使它的高和宽保持一致）
            int top = (int) (rect.top * rateHeight);
            int bottom = (int) (rect.bottom * rateHeight);
            rect.left = 0;
            rect.right = temp.getWidth();
            // The face's vertical span is widened equally on both sides to match temp's width,
            // making a square, which is moved just inside temp where it would leave it. For
            // example, a width of 1500 with top 600 and bottom 1000 gives 50 to 1550.
            rect.top = top - (temp.getWidth() - (bottom - top ))/2;
            // Keeps the square inside temp: for 1500x2000 the top is held between 0 and 500, so a
            // computed top of -100 becomes 0.
            rect.top = Math.max(0, Math.min(rect.top, temp.getHeight() - temp.getWidth()));
            rect.bottom = rect.top + temp.getWidth();
        } else {
            // 真个图像绘制成正方形（即：居中裁切）
            rect.left = 0;
            rect.right = temp.getWidth();
            // For 1500x2000 the centred square runs from 250 to 1750.
            rect.top = (temp.getHeight()-temp.getWidth())/2;
            rect.bottom = (temp.getHeight()-temp.getWidth())/2 + temp.getWidth();
        }
        //将Bitmap按照Rect中人脸的位置进行裁切绘制
        Bitmap faceBitmap = Bitmap.createBitmap(temp, rect.left, rect.top, rect.right - rect.left, rect.bottom - rect.top);
        try {
            //写入头像缓存
            fos = new FileOutputStream(avatarFile);
            // The avatar is written at fixed quality 50, independent of the size loop above.
            faceBitmap.compress(Bitmap.CompressFormat.JPEG, 50, fos);
        } catch (FileNotFoundException e) {
            ViseLog.e("File not found: " + e.getMessage());
        } finally {
            if (faceBitmap != null && !faceBitmap.isRecycled()) {
                faceBitmap.recycle();
            }
            if (fos != null) {
                try {
                    fos.flush();
                    fos.close();
                } catch (IOException e) {
                    ViseLog.e("Error accessing file: " + e.getMessage());
                }
            }
        }
        try {
            //关闭缓存，即释放内存
            baos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        //原始的Bitmap不为空，不是待回收状态的，释放内存
        if (image != null && !image.isRecycled()) {
            image.recycle();
        }
        return temp;
    }

    private Bitmap scaleImage(Bitmap bitmap, int newWidth, int newHeight) {
        if (bitmap == null) {
            return null;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        Matrix matrix = new Matrix();
        // Independent factors per axis; getImage passes sizes with the original aspect ratio, so
        // the result is not distorted.
        float scaleWidht = ((float) newWidth / width);
        float scaleHeight = ((float) newHeight / height);
        matrix.postScale(scaleWidht, scaleHeight);
        Bitmap newbmp = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix,
                true);
        if (!bitmap.isRecycled()) {
            // The source is freed here, so callers must not use it afterwards.
            bitmap.recycle();
        }
        return newbmp;
    }

    private Bitmap rotaingImageView(int angle, Bitmap bitmap) {
        //根据屏幕方向旋转图片
        // 根据旋转角度，生成旋转矩阵
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        // 将原始图片按照旋转矩阵进行旋转，并得到新的图片
        Bitmap returnBm = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                bitmap.getHeight(), matrix, true);
        // createBitmap can return the source itself, for example for a 0 angle, so the source is
        // recycled only when a new bitmap came back.
        if (returnBm != bitmap && bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
        return returnBm;
    }

    /**
     * @Description:重新拍照
     */
    public void reTackPhoto() {
        //清除缓存
        pictureFile = null;
        avatarFile = null;
        // Re-enables the handler's checks so a new capture can be scheduled.
        isPhoto = true;
        mFace_detector_preview.startPreview();
        mFace_detector_distance.setText("请将面部置于线框内");
        try {
            //打开预览
            mFace_detector_preview.getCamera().reconnect();
        } catch (IOException e) {
            e.printStackTrace();
        }

        ib_cancel.setVisibility(View.GONE);
        ib_sure.setVisibility(View.GONE);
        face_detector_chage.setVisibility(View.VISIBLE);
    }

    private ICameraCheckListener mCameraCheckListener = new ICameraCheckListener() {

        @Override
        public void checkPermission(boolean isSuccess) {
            Log.e("permission", "checkPermission" + isSuccess);
            if (!isSuccess) {
                // Without camera permission the screen cannot work, so it closes after the
                // message.
                Toast.makeText(mContext, "权限申请被拒绝，请进入设置打开权限再试！", Toast.LENGTH_SHORT).show();
                FaceDetectorActivity.this.finish();
            }
        }

        @Override
        public void checkPixels(long pixels, boolean isSuccess) {
            // The pixel count here is measured against the 3,000,000 minimum set on the builder.
            Log.e("checkPixels", "checkPixels" + pixels);
            if (!isSuccess) {
                Toast.makeText(mContext, "手机相机像素达不到要求！", Toast.LENGTH_SHORT).show();
                FaceDetectorActivity.this.finish();
            }
        }
    };

    private IDataListener mDataListener = new IDataListener() {
        @Override
        public void onDetectorData(final DetectorData data) {
            // Only the newest result is kept; the empty message makes the handler evaluate it on
            // the main thread, where the views are updated.
            mDetectorData = data;
            mHandler.sendEmptyMessage(0);
        }
    };


    @Override
    public void onFileUploadSucces(String result) {
        System.out.println(result);
        dialog.dismiss();
        try {
            // The response must hold a pathList object with an "avatar.jpg" entry; any parse
            // failure shows the network error message and leaves photoUrl unchanged.
            photoUrl = new JSONObject(result).getJSONObject("pathList").getString("avatar.jpg");
        } catch (Exception e) {
            ToastUtils.showToast(this, getString(R.string.net_exception));
            e.printStackTrace();
        }
    }

    @Override
    public void onFileUploadFaild(String err) {
        dialog.dismiss();
        ToastUtils.showToast(this,err);
        // A failed upload discards the capture and restarts detection so the user can try again.
        reTackPhoto();
    }
}
