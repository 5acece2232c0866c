/*
 * Shows the scanning screen, obtains the camera permission, and opens the camera once both the
 * permission and a preview surface exist; it then hands scanning to a CaptureActivityHandler. A
 * new CameraManager is made on each resume and closed on each pause, and the handler is rebuilt
 * with it. initCamera can be reached from onResume, surfaceCreated and a permission grant, so it
 * returns early when the camera is already open or a request is pending. Decoded text arrives in
 * handleDecode, and subclasses decide what follows by overriding handleDecodeResult and
 * handleOpenCameraException.
 */
package com.google.zxing.client.mobike;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.ResultMetadataType;
import com.google.zxing.client.mobike.camera.CameraManager;
import com.google.zxing.client.mobike.camera.LigthSensorManager;
import com.meituan.mobike.R;

import java.io.IOException;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;

/**
 * This activity opens the camera and does the actual scanning on a background
 * thread. It draws a viewfinder to help the user place the barcode correctly,
 * shows feedback as the image processing is happening, and then overlays the
 * results when a scan is successful.
 *
 */
public class CaptureActivity extends Activity implements
        SurfaceHolder.Callback, ActivityCompat.OnRequestPermissionsResultCallback, CaptureActivityProvider {

    /**
     * Only CAMERA is requested; the request code lets onRequestPermissionsResult ignore results of
     * other requests.
     */
    private static final int REQUEST_PERMISSIONS_CODE = 1;
    private static final String[] REQUEST_PERMISSIONS =
            {Manifest.permission.CAMERA};
    /**
     * Bundle keys that carry the permission-request state across recreation, so a recreated
     * activity does not send a second request while the first is still pending.
     */
    private static final String SAVED_STATE_REQUESTING_PERMISSION = "is_requesting_permission";
    private static final String SAVED_STATE_SHOW_RATIONAL = "is_show_rational";


    private static final String TAG = CaptureActivity.class.getSimpleName();

    /**
     * Set in onResume and cleared in onPause; a permission grant opens the camera only while it is
     * true.
     */
    private boolean isResumed;

    private CameraManager cameraManager;
    private static final Collection<ResultMetadataType> DISPLAYABLE_METADATA_TYPES =
            EnumSet.of(ResultMetadataType.ISSUE_NUMBER,
                    ResultMetadataType.SUGGESTED_PRICE,
                    ResultMetadataType.ERROR_CORRECTION_LEVEL,
                    ResultMetadataType.POSSIBLE_COUNTRY);

    private CaptureActivityHandler handler;
    private ViewfinderView viewfinderView;
    /**
     * True between surfaceCreated and surfaceDestroyed; onResume uses it to choose between opening
     * the camera now and waiting for the surface callback.
     */
    private boolean hasSurface;
    private InactivityTimer inactivityTimer;
    private AmbientLightManager ambientLightManager;
    private ImageView backBtn;
    private ImageView flashlightBtn;
    private TextView tipTextView;
    /**
     * True from sending a permission request until it is granted or the user picks the settings
     * button; while set, checkCameraPermission refuses without asking again.
     */
    private boolean isRquestingPermission;
    /**
     * Rationale flag read just before the last request, compared after a denial with a fresh read
     * to decide between finishing and showing the settings dialog.
     */
    private boolean shouldShowRational;

    private String mReportImageToken;
    private String mReportImageDeviceId;

    // 不是线程安全的，需通过同步的方式访问（不同步也没关系，顶多多上报两次）
    private ScanStatusObserver mScanStatusObserver;

    /**
     * The report token and device id are only stored here and handed out through the
     * CaptureActivityProvider getters.
     */
    public void setReportImageToken(String token) {
        mReportImageToken = token;
    }

    @Override
    public String getReportImageToken() {
        return mReportImageToken;
    }

    public void setReportImageDeviceId(String deviceId) {
        mReportImageDeviceId = deviceId;
    }

    @Override
    public String getReportImageDeviceId() {
        return mReportImageDeviceId;
    }

    @Override
    public Handler getHandler() {
        return handler;
    }

    @Override
    public CameraManager getCameraManager() {
        return cameraManager;
    }

    // 不是线程安全的，需通过同步的方式访问（不同步也没关系，顶多多上报两次）
    public synchronized void setScanStatusObserver(ScanStatusObserver observer) {
        mScanStatusObserver = observer;
    }

    // 不是线程安全的，需通过同步的方式访问（不同步也没关系，顶多多上报两次）
    @Override
    public synchronized void scanBegin() {
        // Both scan callbacks do nothing until an observer has been set.
        if (mScanStatusObserver == null) {
            return;
        }
        mScanStatusObserver.scanParseBegin();
    }

    // 不是线程安全的，需通过同步的方式访问（不同步也没关系，顶多多上报两次）
    @Override
    public synchronized void scanSuccess() {
        if (mScanStatusObserver == null) {
            return;
        }
        mScanStatusObserver.scanSuccess();
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        // 回调观察者，告知扫码开始
        if (mScanStatusObserver != null) {
            // Fires only for an observer assigned before onCreate runs; one set later never sees
            // the enter event.
            mScanStatusObserver.scanActivityEnter();
        }

        Window window = getWindow();
        // Keeps the display awake while this window is shown, so the screen does not dim or lock
        // during a long scan.
        window.addFlags(LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.capture);

        hasSurface = false;
        inactivityTimer = new InactivityTimer(this);
        ambientLightManager = new AmbientLightManager(this);

        viewfinderView = (ViewfinderView) findViewById(R.id.viewfinder_view);
        backBtn = (ImageView) findViewById(R.id.iv_back);
        flashlightBtn = (ImageView) findViewById(R.id.iv_flashlight);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back button reports a user exit to the observer before finishing.
                if (mScanStatusObserver != null) {
                    mScanStatusObserver.scanActivityUserExit();
                }
                finish();
            }

        });

        flashlightBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                flashlight();
            }
        });
        PackageManager pm = getPackageManager();
        // Devices without a flash never show the toggle.
        if (!pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
            flashlightBtn.setVisibility(View.GONE);
        }

        tipTextView = (TextView) findViewById(R.id.tv_tip);
        tipTextView.setVisibility(View.GONE);

        // Restoring both flags makes a recreated activity keep waiting for the pending result
        // instead of requesting again.
        if (icicle != null) {
            isRquestingPermission = icicle.getBoolean(SAVED_STATE_REQUESTING_PERMISSION, false);
            shouldShowRational = icicle.getBoolean(SAVED_STATE_SHOW_RATIONAL, false);
        }
    }

    /**
     * 打开/关闭闪光灯
     */
    private void flashlight() {
        try {
            // The boolean from flashHandler is taken as whether the flash is now on and drives
            // both the icon and its description; with no camera manager the button shows off, and
            // any exception leaves the button unchanged.
            boolean isOpen = false;
            if (cameraManager != null) {
                isOpen = cameraManager.flashHandler();
            }
            flashlightBtn.setContentDescription(getString(isOpen ?
                    R.string.zxing_turn_off_flash_button :
                    R.string.zxing_turn_on_flash_button));
            flashlightBtn.setImageResource(isOpen ?
                    R.drawable.scanner_flashlight_on :
                    R.drawable.scanner_flashlight_off);
        } catch (Exception e) {

        }

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(SAVED_STATE_REQUESTING_PERMISSION, isRquestingPermission);
        outState.putBoolean(SAVED_STATE_SHOW_RATIONAL, shouldShowRational);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A fresh CameraManager per resume pairs with closeDriver in onPause; the viewfinder and
        // the light manager are pointed at the new instance.
        cameraManager = new CameraManager(getApplication());

        viewfinderView.setCameraManager(cameraManager);

        // Clearing the handler makes initCamera build a new one bound to the new camera manager.
        handler = null;

        resetStatusView();

        SurfaceHolder surfaceHolder = ((SurfaceView) findViewById(R.id.preview_view)).getHolder();
        if (hasSurface) {
            // The activity was paused but not stopped, so the surface still
            // exists. Therefore
            // surfaceCreated() won't be called, so init the camera here.
            initCamera(surfaceHolder);
        } else {
            // Install the callback and wait for surfaceCreated() to init the
            // camera.
            surfaceHolder.addCallback(this);
        }

        ambientLightManager.start(cameraManager);
        isResumed = true;
        // The icon is reset to off on every resume, whatever it showed before the pause.
        flashlightBtn.setImageResource(R.drawable.scanner_flashlight_off);
    }

    @Override
    protected void onPause() {
        // The handler quits first so its decode thread stops before closeDriver releases the
        // camera.
        if (handler != null) {
            handler.quitSynchronously();
            handler = null;
        }

        ambientLightManager.stop();
        cameraManager.closeDriver();
        // Without a surface the callback added in onResume is still registered; removing it keeps
        // a late surfaceCreated from opening the camera while paused.
        if (!hasSurface) {
            SurfaceView surfaceView = (SurfaceView) findViewById(R.id.preview_view);
            SurfaceHolder surfaceHolder = surfaceView.getHolder();
            surfaceHolder.removeCallback(this);
        }
        isResumed = false;
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // The inactivity timer and the viewfinder animation live for the whole activity, so they
        // are released here rather than in onPause.
        inactivityTimer.shutdown();
        viewfinderView.stopAnimation();
        super.onDestroy();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
                               int height) {

    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The guard lets only the first surfaceCreated open the camera until surfaceDestroyed
        // clears the flag.
        if (!hasSurface) {
            hasSurface = true;
            initCamera(holder);
        }

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        hasSurface = false;

    }

    /**
     * A valid barcode has been found, so give an indication of success and show
     * the results.
     *
     * @param result The contents of the barcode.
     */
    public void handleDecode(String result) {
        // Any exception from the result handler is swallowed, so a subclass error cannot crash the
        // screen.
        inactivityTimer.onActivity();
        viewfinderView.stopAnimation();
        try {
            handleDecodeResult(result);
        } catch (Exception e) {
            /** do nothing **/
        }
    }

    /**
     * The default just closes the screen; subclasses override this to act on the decoded text.
     */
    protected void handleDecodeResult(String result) {
        finish();
    }

    /**
     * 获取扫码结果，并过滤布卡。这个函数已经废弃了。
     *
     * @param result
     * @param schemes 所有用到的scheme都需要使用小写
     */
    @Deprecated
    protected void handleDecodeResult(String result, List<String> schemes) {
        // The scheme is lowercased before the lookup, so a result with scheme HTTPS is checked as
        // https and an entry written HTTPS can never match. A null scheme or a miss returns
        // without finishing the screen.
        Uri uri = Uri.parse(result);
        if (uri.getScheme() == null
                || !schemes.contains(uri.getScheme().toLowerCase())) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        startActivity(intent);
        finish();
    }

    public void restartPreviewAfterDelay(long delayMS) {
        // With no handler, because the activity is paused or the camera is not yet open, only the
        // status view is reset; otherwise code 5 is posted after delayMS.
        if (handler != null) {
            handler.sendEmptyMessageDelayed(5, delayMS);
        }
        resetStatusView();
    }

    private void sendReplyMessage(int id, Object arg, long delayMS) {
        if (handler != null) {
            Message message = Message.obtain(handler, id, arg);
            // A delay of zero or less sends the message at once.
            if (delayMS > 0L) {
                handler.sendMessageDelayed(message, delayMS);
            } else {
                handler.sendMessage(message);
            }
        }
    }

    private boolean checkCameraPermission() {
        // 已经在请求权限了。直接返回就好。不管好不好，让它们一把结果吧
        if (isRquestingPermission) {
            return false;
        }

        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            isRquestingPermission = true;
            // The rationale flag is read before the request because its value after a denial is
            // compared with this one.
            shouldShowRational = ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.CAMERA);
            ActivityCompat.requestPermissions(this, REQUEST_PERMISSIONS, REQUEST_PERMISSIONS_CODE);
            return false;
        }

        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        if (requestCode == REQUEST_PERMISSIONS_CODE) {
            // Only the CAMERA entry is looked at, and the method returns right after handling it.
            for (int i = 0; i < permissions.length; ++i) {
                if (Manifest.permission.CAMERA.equals(permissions[i])) {
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {

                        // After a grant the camera opens only if the activity is resumed;
                        // otherwise the next resume path opens it.
                        isRquestingPermission = false;
                        if (isResumed) {
                            SurfaceView surfaceView = (SurfaceView) findViewById(R.id.preview_view);
                            SurfaceHolder surfaceHolder = surfaceView.getHolder();
                            initCamera(surfaceHolder);
                        }

                        return;
                    } else {
                        // This local read shadows the field. The screen finishes if the flag was
                        // true before the request or changed across it, for example false before
                        // and true after a first denial; only when both reads are false is the
                        // settings dialog shown.
                        boolean shouldShowRational = ActivityCompat.shouldShowRequestPermissionRationale(this,
                                Manifest.permission.CAMERA);
                        // 第一次申请权限的时候，shouldShowRation会返回FALSE
                        if (this.shouldShowRational || this.shouldShowRational != shouldShowRational) {
                            finish();
                        } else if (!shouldShowRational) {
                            // The positive button opens this app's system settings page and clears
                            // the pending flag so a later initCamera checks again; the negative
                            // button and cancelling both finish.
                            new AlertDialog.Builder(this)
                                    .setMessage(R.string.zxing_request_camera_permission_desc)
                                    .setPositiveButton(R.string.zxing_request_camera_permission_ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            isRquestingPermission = false;
                                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);

                                            intent.setData(Uri.parse("package:" + getPackageName()));
                                            startActivity(intent);
                                        }
                                    })
                                    .setNegativeButton(R.string.zxing_request_camera_permission_cancel, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            finish();
                                        }
                                    })
                                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                        @Override
                                        public void onCancel(DialogInterface dialog) {
                                            finish();
                                        }
                                    })
                                    .show();
                        }
                        return;
                    }
                }
            }
        }
    }

    private void initCamera(SurfaceHolder surfaceHolder) {
        // A null holder throws instead of going through handleOpenCameraException.
        if (surfaceHolder == null) {
            throw new IllegalStateException("No SurfaceHolder provided");
        }
        // The camera is already open because an earlier path got here first; only the tip is
        // repositioned.
        if (cameraManager.isOpen()) {
            setTipViewPosition();
            return;
        }

        // Without permission a request is made, and the camera is opened later from
        // onRequestPermissionsResult.
        if (!checkCameraPermission()) {
            return;
        }

        try {
            cameraManager.openDriver(surfaceHolder);
            // Creating the handler starts the preview, which can also throw a
            // RuntimeException.
            if (handler == null) {
                // The constructor starts the preview, so it sits inside the try; an existing
                // handler is reused.
                handler = new CaptureActivityHandler(this, null, null, null, cameraManager);
            }
            setTipViewPosition();
        } catch (IOException ioe) {
            // Both kinds of failure go to the same overridable hook, which does nothing by
            // default.
            handleOpenCameraException();
        } catch (RuntimeException e) {
            // Some 'devices' throw a runtime exception if the camera driver is
            // accessed, despite the fact that Camera.open did not return null.
            // In
            // this case do the same as if a RuntimeException was thrown.
            handleOpenCameraException();
        }
        // Reached after every attempt that passed the permission check, including a failed open;
        // the sensor callback runs the same toggle as the flash button.
        LigthSensorManager.initLigthSensor(this,new LigthSensorManager.LigthListener() {
            @Override
            public void openLigth() {
                flashlight();
            }
        });
    }

    private void resetStatusView() {
        viewfinderView.setVisibility(View.VISIBLE);
    }

    public void drawViewfinder() {
        viewfinderView.drawViewfinder();
    }

    protected void handleOpenCameraException() {
    }

    private void setTipViewPosition() {
        // The framing rect bottom plus 22 dp gives the tip's top margin: at density 2.0 and bottom
        // 800 that is 800 + 44 = 844 px. A null rect leaves the tip hidden.
        Rect rect = cameraManager.getFramingRect();
        if (rect == null) {
            return;
        }
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) tipTextView.getLayoutParams();
        layoutParams.topMargin = rect.bottom + dp2px(22);
        tipTextView.setLayoutParams(layoutParams);
        tipTextView.setVisibility(View.VISIBLE);
    }

    public int dp2px(int value) {
        DisplayMetrics metrics = getResources()
                .getDisplayMetrics();
        float density = metrics.density;
        // The cast truncates: 22 dp at density 2.625 is 57.75, giving 57 px.
        return (int) (value * density);
    }
}
