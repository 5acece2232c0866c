/*
 * Runs a camera preview with two scanning modes, QR decoding and AR capture, plus an uploading
 * state that is entered once an AR frame arrives. onCreate reads the launch Uri's query
 * parameters, wires the buttons and restores the saved permission and mode state. onResume builds
 * a fresh CameraManager and either opens the camera at once or waits for surfaceCreated; onPause
 * tears the handler and driver down again. initCamera checks the camera permission, opens the
 * driver and creates the decoding handler in the current mode. currentMode is the shared state
 * that resetStatusView and resetTipViewPosition redraw the overlay from, and the protected hooks
 * with empty or minimal bodies are what a subclass can override.
 */
package com.google.zxing.client.mobike;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.ResultMetadataType;
import com.google.zxing.client.mobike.ar.ArView;
import com.google.zxing.client.mobike.ar.PointsLoopView;
import com.google.zxing.client.mobike.camera.CameraManager;
import com.google.zxing.client.mobike.camera.LigthSensorManager;
import com.meituan.mobike.R;

import java.io.IOException;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;

/**
 * This activity opens the camera and does the actual scanning on a background
 * thread. It draws a viewfinder to help the user place the barcode correctly.
 */
public class ArSupportCaptureActivity extends Activity implements ActivityCompat.OnRequestPermissionsResultCallback, SurfaceHolder.Callback, CaptureActivityProvider{
	private static final String TAG = ArSupportCaptureActivity.class.getSimpleName();

	/**
	 * Values of currentMode; only QR and AR reach the handler, as the boolean passed at
	 * construction and to switchScanMode.
	 */
	private static final int SCAN_QR = 0;
	private static final int SCAN_AR = 1;
	private static final int SCAN_AR_UP_LOADING = 2;

	private static final Collection<ResultMetadataType> DISPLAYABLE_METADATA_TYPES = EnumSet
			.of(ResultMetadataType.ISSUE_NUMBER, ResultMetadataType.SUGGESTED_PRICE,
					ResultMetadataType.ERROR_CORRECTION_LEVEL, ResultMetadataType.POSSIBLE_COUNTRY);

	private static final int REQUEST_PERMISSIONS_CODE = 1;
	/**
	 * Passed whole to requestPermissions; onRequestPermissionsResult only inspects the CAMERA
	 * entry of the reply.
	 */
	private static final String[] REQUEST_PERMISSIONS = {
			Manifest.permission.CAMERA};
	/**
	 * Bundle keys written in onSaveInstanceState and read back at the end of onCreate.
	 */
	private static final String SAVED_STATE_REQUESTING_PERMISSION = "is_requesting_permission";
	private static final String SAVED_STATE_SHOW_RATIONAL = "is_show_rational";
	private static final String SAVED_STATE_CURRENT_MODE = "cureent_mode";

	/**
	 * True between surfaceCreated and surfaceDestroyed; onResume uses it to open the camera
	 * directly, and onPause to decide whether the surface callback must be removed.
	 */
	private boolean hasSurface;
	private InactivityTimer inactivityTimer;
	private AmbientLightManager ambientLightManager;
	private CameraManager cameraManager;
	/**
	 * Null whenever the activity is paused; it is created in initCamera only after the driver
	 * opens, so every caller checks for null first.
	 */
	private ArSupportCaptureActivityHandler handler;

	private ViewfinderView viewfinderView;
	private ArView arView;

	private ImageView backBtn;
	private View maskView;
	private TextView tipTextView;
	private ViewGroup scanSwitchContainer;
	private View qrBtn;
	private View arBtn;
	private ImageView flashlightBtn;
	private TextView arTitleView;
	private PointsLoopView arUploadingView;
	/**
	 * Mask height captured once after the first layout; it positions the AR tip and title, falling
	 * back to the ArView height while still zero.
	 */
	private int viewHeight;

	/**
	 * Set while a system permission request is pending so checkCameraPermission never issues a
	 * second one; it survives recreation through the saved state.
	 */
	private boolean isRquestingPermission;
	/**
	 * True between onResume and onPause; a permission grant opens the camera only while this
	 * holds.
	 */
	private boolean isResumed;
	/**
	 * Rationale flag captured just before the permission request, compared after a denial with its
	 * new value.
	 */
	private boolean shouldShowRational;
	private String mReportImageToken;
	private String mReportImageDeviceId;

	private ScanStatusObserver mScanStatusObserver;

	/**
	 * Starts as QR, may be overridden by the launch Uri and then by saved state.
	 */
	private int currentMode = SCAN_QR;
	/**
	 * Comes from the "id" query parameter; hasAr becomes true only when it is non-empty.
	 */
	public String arId;
	private String arTitle;
	private String arStrategyTitle;
	private String arStrategyUrl;
	private boolean hasAr;

	public void setReportImageToken(String token) {
		mReportImageToken = token;
	}

	public String getReportImageToken() {
		return mReportImageToken;
	}

	public void setReportImageDeviceId(String deviceId) {
		mReportImageDeviceId = deviceId;
	}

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

	public synchronized void setScanStatusObserver(ScanStatusObserver observer){
		mScanStatusObserver = observer;
	}

	/**
	 * Synchronized on the activity like setScanStatusObserver, so a notification uses whichever
	 * observer was set last; with none set it does nothing.
	 */
	public synchronized void scanBegin(){
		if(mScanStatusObserver==null){
			return;
		}
		mScanStatusObserver.scanParseBegin();
	}

	public synchronized void scanSuccess(){
		if(mScanStatusObserver==null){
			return;
		}
		mScanStatusObserver.scanSuccess();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (mScanStatusObserver!=null) {
			mScanStatusObserver.scanActivityEnter();
		}
		Uri data = getIntent().getData();
		if (data != null) {
			// A non-empty id enables AR; for example "?display=ar" without an id still starts in
			// QR mode, because hasAr stays false.
			String id = data.getQueryParameter("id");
			if (!TextUtils.isEmpty(id)) {
				arId = id;
				hasAr = true;
			}
			currentMode = "ar".equals(data.getQueryParameter("display")) && hasAr ? SCAN_AR : SCAN_QR;
			arTitle = data.getQueryParameter("title");
			arStrategyTitle = data.getQueryParameter("strategyTitle");
			arStrategyUrl = data.getQueryParameter("strategyUrl");
		}
		// Keep the screen on
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);


		setContentView(R.layout.activity_ar_support_capture);

		// Stays false until surfaceCreated reports a live surface.
		hasSurface = false;
		inactivityTimer = new InactivityTimer(this);
		ambientLightManager = new AmbientLightManager(this);

		viewfinderView = (ViewfinderView) findViewById(R.id.viewfinder_view);
		backBtn = (ImageView) findViewById(R.id.iv_back);
		flashlightBtn = (ImageView) findViewById(R.id.iv_flashlight);
		backBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mScanStatusObserver!=null) {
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

		boolean hasFlash = getPackageManager()
				.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);

		if (!hasFlash) {
			flashlightBtn.setVisibility(View.GONE);
		}

		tipTextView = (TextView) findViewById(R.id.tv_tip);
		tipTextView.setVisibility(View.GONE);
		arView = (ArView) findViewById(R.id.ar_view);
		maskView = findViewById(R.id.mask_view);
		// The listener removes itself on its first call, so viewHeight is measured once, after the
		// mask has been laid out.
		maskView.getViewTreeObserver().addOnGlobalLayoutListener(new
																																 ViewTreeObserver.OnGlobalLayoutListener() {
			@Override public void onGlobalLayout() {
				maskView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				viewHeight = maskView.getHeight();
			}
		});
		arTitleView = (TextView) findViewById(R.id.ar_title);
		arUploadingView = (PointsLoopView) findViewById(R.id.ar_uploading);


		scanSwitchContainer = (ViewGroup) findViewById(R.id.scan_switch_container);
		qrBtn = findViewById(R.id.qr_scan);
		// Ignored when already in QR mode; otherwise the handler is told first, then the mode and
		// overlay change, then the switchToQr hook runs.
		qrBtn.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				if (currentMode != SCAN_QR) {
					if (handler != null) {
						handler.switchScanMode(false);
					}
					currentMode = SCAN_QR;
					resetStatusView();
					resetTipViewPosition();
					switchToQr();
				}
			}
		});
		arBtn = findViewById(R.id.ar_scan);
		// Mirror of the QR button: the handler switches to AR, then the overlay is redrawn and
		// switchToAr runs.
		arBtn.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				if (currentMode != SCAN_AR) {
					if (handler != null) {
						handler.switchScanMode(true);
					}
					currentMode = SCAN_AR;
					resetStatusView();
					resetTipViewPosition();
					switchToAr();
				}
			}
		});
		// Applied after the Uri, so a restored mode wins over the one derived from the display
		// parameter; hasAr still comes from the Uri alone.
		if (savedInstanceState!=null){
			isRquestingPermission = savedInstanceState.getBoolean(SAVED_STATE_REQUESTING_PERMISSION,
					false);
			shouldShowRational = savedInstanceState.getBoolean(SAVED_STATE_SHOW_RATIONAL, false);
			currentMode = savedInstanceState.getInt(SAVED_STATE_CURRENT_MODE, SCAN_QR);
		}
	}

	/**
	 * The icon and content description follow flashHandler's return; without a camera manager they
	 * show the off state, and an exception leaves the button unchanged.
	 */
	private void flashlight() {
		boolean on = false;
		try {
			if (cameraManager != null) {
				on = cameraManager.flashHandler();
			}
			flashlightBtn.setContentDescription(getString(on ? R.string.zxing_turn_off_flash_button
					: R.string.zxing_turn_on_flash_button));
			flashlightBtn.setImageResource(on ? R.drawable.scanner_flashlight_on : R.drawable.scanner_flashlight_off);
		} catch (Exception e) {
		}
	}

	@Override protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean(SAVED_STATE_REQUESTING_PERMISSION, isRquestingPermission);
		outState.putBoolean(SAVED_STATE_SHOW_RATIONAL, shouldShowRational);
		outState.putInt(SAVED_STATE_CURRENT_MODE, currentMode);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A new CameraManager is built on every resume because onPause closes the driver; the
		// viewfinder is handed the new instance.
		cameraManager = new CameraManager(getApplication());

		viewfinderView.setCameraManager(cameraManager);

		// Cleared so initCamera builds a handler for the new camera manager.
		handler = null;

		resetStatusView();

		SurfaceView surfaceView = (SurfaceView) findViewById(R.id.preview_view);
		SurfaceHolder surfaceHolder = surfaceView.getHolder();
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

		// The light manager is bound to the new camera manager, and the flash icon is shown as off
		// on every resume.
		ambientLightManager.start(cameraManager);
		isResumed = true;
		flashlightBtn.setImageResource(R.drawable.scanner_flashlight_off);
	}

	@Override
	protected void onPause() {
		// Shutdown runs in the order handler, light manager, camera driver.
		if (handler != null) {
			handler.quitSynchronously();
			handler = null;
		}
		ambientLightManager.stop();
		cameraManager.closeDriver();
		// The callback was only added in onResume when no surface existed; removing it stops
		// surfaceCreated from opening the camera while paused.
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
		// Stops the inactivity timer and both overlay animations.
		inactivityTimer.shutdown();
		viewfinderView.stopAnimation();
		arView.stopAnimation();
		super.onDestroy();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// Guarded so the camera is initialised once per surface, even if this is called again.
		if (!hasSurface) {
			hasSurface = true;
			initCamera(holder);
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// The next onResume then registers the callback and waits for a new surface.
		hasSurface = false;
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

	}

	/**
	 * A valid barcode has been found, so give an indication of success and show
	 * the results.
	 *
	 * @param result
	 *          The contents of the barcode.
	 */
	public void handleDecode(String result) {
		// Resets the inactivity timer and freezes the viewfinder before the result is handed on;
		// any exception thrown by handleDecodeResult is dropped.
		inactivityTimer.onActivity();

		viewfinderView.stopAnimation();

		try {
			handleDecodeResult(result);
		} catch (Exception e) {
		}
	}

	/**
	 * Stops the AR animation and forwards the frame with the camera's preview format, only while a
	 * camera manager exists.
	 */
	protected void handleAr(byte[] data, int width, int height) {
		arView.stopAnimation();
		if (getCameraManager() != null) {
			handelArResult(data, width, height, getCameraManager().getPreviewFormat());
		}
	}

	/**
	 * Ignores the frame bytes and switches to the uploading overlay; an override receives the
	 * data, size and format.
	 */
	protected void handelArResult(byte[] data, int width, int height, int format) {
		currentMode = SCAN_AR_UP_LOADING;
		resetStatusView();
	}

	/**
	 * Default result handling only closes the activity.
	 */
	protected void handleDecodeResult(String result) {
		finish();
	}

	@Deprecated
	protected void handleDecodeResult(String result, List<String> barcodeSchemes) {
		Uri uri = Uri.parse(result);
		if (uri.getScheme() != null && barcodeSchemes.contains(uri.getScheme().toLowerCase())) {
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			intent.addCategory(Intent.CATEGORY_BROWSABLE);
			startActivity(intent);
			finish();
		}
	}

	/**
	 * The overlay is redrawn at once, whether or not a handler exists to receive the delayed
	 * message.
	 */
	public void restartPreviewAfterDelay(long delayMS) {
		if (handler != null) {
			// message 5 restarts the preview
			handler.sendEmptyMessageDelayed(5, delayMS);
		}
		resetStatusView();
	}

	/**
	 * Leaves the uploading state for AR capture, putting the handler back into AR mode; switchToAr
	 * is not called here.
	 */
	public void restartArCapture() {
		if (handler != null) {
			handler.switchScanMode(true);
		}
		currentMode = SCAN_AR;
		resetStatusView();
		resetTipViewPosition();
	}

	/**
	 * The uploading state counts as AR, since it follows an AR capture.
	 */
	public boolean isCurrentAr(){
		return currentMode == SCAN_AR || currentMode == SCAN_AR_UP_LOADING;
	}

	/**
	 * 向主界面发消息
	 */
	private void sendReplyMessage(int messageID, Object obj, long delay) {
		if (handler != null) {
			Message message = Message.obtain(handler, messageID, obj);
			if (delay > 0L) {
				handler.sendMessageDelayed(message, delay);
			} else {
				handler.sendMessage(message);
			}
		}
	}

	/**
	 * Returns true only when the permission is already granted and no request is pending;
	 * otherwise it may launch the request, whose reply arrives in onRequestPermissionsResult.
	 */
	private boolean checkCameraPermission() {
		if (isRquestingPermission) {
			// in this activity, only request permission once.
			return false;
		}
		if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
			return true;
		}
		isRquestingPermission = true;
		shouldShowRational = ActivityCompat.shouldShowRequestPermissionRationale(this,
				Manifest.permission.CAMERA);
		ActivityCompat.requestPermissions(this, REQUEST_PERMISSIONS, REQUEST_PERMISSIONS_CODE);
		return false;
	}

	/**
	 * Handles only this activity's request code and only the CAMERA entry of the reply.
	 */
	@Override public void onRequestPermissionsResult(int requestCode,
																									 @NonNull String[] permissions,
																									 @NonNull int[] grantResults) {
		if (requestCode != REQUEST_PERMISSIONS_CODE) {
			return;
		}
		for (int i = 0; i < permissions.length; i++) {
			String permission = permissions[i];
			if (!Manifest.permission.CAMERA.equals(permission)) {
				continue;
			}
			// On a grant the camera is opened here, because the surface may already exist and
			// surfaceCreated will not fire again.
			if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
				isRquestingPermission = false;
				if (isResumed) {
					SurfaceView surfaceView = (SurfaceView) findViewById(R.id.preview_view);
					initCamera(surfaceView.getHolder());
				}
				return;
			}
			boolean currentShouldShowRational = ActivityCompat
					.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA);
			// Only a rationale flag that was false both before and after the denial leads to the
			// dialog; any other pair, such as false then true, finishes the activity.
			if (!shouldShowRational && (shouldShowRational == currentShouldShowRational)) {
				if (!currentShouldShowRational) {
					new AlertDialog.Builder(this)
							.setMessage(R.string.zxing_request_camera_permission_desc)
							.setPositiveButton(R.string.zxing_request_camera_permission_ok,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											// Clearing the flag lets checkCameraPermission request
											// again after returning from the app settings screen.
											isRquestingPermission = false;
											Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
											intent.setData(Uri.parse("package:" + getPackageName()));
											startActivity(intent);
										}
									})
							.setNegativeButton(R.string.zxing_request_camera_permission_cancel,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											finish();
										}
									})
							.setOnCancelListener(new DialogInterface.OnCancelListener() {
								@Override public void onCancel(DialogInterface dialog) {
									finish();
								}
							})
							.show();
				}
			}else{
				finish();
			}
			return;
		}
	}

	/**
	 * 初始化surface相关
	 */
	private void initCamera(SurfaceHolder surfaceHolder) {
		// A null holder is rejected at once with an exception.
		if (surfaceHolder == null) {
			throw new IllegalStateException("No SurfaceHolder provided");
		}
		// An already open camera only needs the tip repositioned.
		if (cameraManager.isOpen()) {
			resetTipViewPosition();
			return;
		}
		// Without the permission it stops here; a later grant calls initCamera again.
		if(!checkCameraPermission()){
			return;
		}
		try {
			cameraManager.openDriver(surfaceHolder);
			if (handler == null) {
				// The three nulls and the AR flag go to the handler, which starts in the mode that
				// is current when the camera opens.
				handler = new ArSupportCaptureActivityHandler(this, null, null, null, cameraManager, currentMode == SCAN_AR);
			}
			resetTipViewPosition();
		} catch (IOException ioe) {
			// Both failure kinds go to handleOpenCameraException, which is empty unless
			// overridden.
			handleOpenCameraException();
		} catch (RuntimeException e) {
			handleOpenCameraException();
		}

		// Reached after the permission check whether or not the driver opened; the sensor callback
		// routes to flashlight().
		LigthSensorManager.initLigthSensor(this, new LigthSensorManager.LigthListener() {
			@Override
			public void openLigth() {
				flashlight();
			}
		});
	}

	protected void handleOpenCameraException() {
	}

	/**
	 * The first block chooses between the QR and AR overlays; the uploading state is handled only
	 * by the second block, which hides both.
	 */
	private void resetStatusView() {
		if (currentMode == SCAN_QR) {
			viewfinderView.setVisibility(View.VISIBLE);
			arView.setVisibility(View.GONE);
			arView.stopAnimation();
			qrBtn.setSelected(true);
			arBtn.setSelected(false);
			arTitleView.setVisibility(View.GONE);
		}else if (currentMode == SCAN_AR) {
			viewfinderView.setVisibility(View.GONE);
			viewfinderView.stopAnimation();
			arView.setVisibility(View.VISIBLE);
			qrBtn.setSelected(false);
			arBtn.setSelected(true);
			if (!TextUtils.isEmpty(arTitle)) {
				arTitleView.setText(arTitle);
				arTitleView.setVisibility(View.VISIBLE);
			}
		}
		if (currentMode == SCAN_AR_UP_LOADING) {
			// Uploading darkens the mask, shows the looping indicator and hides the mode switcher,
			// tip and title.
			maskView.setBackground(new ColorDrawable(getResources().getColor(R.color.viewfinder_mask)));
			arUploadingView.setVisibility(View.VISIBLE);
			arUploadingView.startLoop();
			scanSwitchContainer.setVisibility(View.GONE);
			viewfinderView.setVisibility(View.GONE);
			viewfinderView.stopAnimation();
			arView.setVisibility(View.GONE);
			arView.stopAnimation();
			tipTextView.setVisibility(View.GONE);
			arTitleView.setVisibility(View.GONE);
		} else {
			// The mode switcher is shown only when the launch Uri supplied an AR id.
			if (!hasAr) {
				scanSwitchContainer.setVisibility(View.GONE);
			} else {
				scanSwitchContainer.setVisibility(View.VISIBLE);
			}
			// The mask is transparent outside the uploading state.
			maskView.setBackground(new ColorDrawable(Color.TRANSPARENT));
			arUploadingView.setVisibility(View.GONE);
			arUploadingView.stopLoop();
		}
	}

	protected void switchToAr() {

	}

	protected void switchToQr() {

	}

	/**
	 * Redraw requests for the two overlays.
	 */
	public void drawViewfinder() {
		viewfinderView.drawViewfinder();
	}

	public void drawArView() {
		arView.invalidate();
	}

	/**
	 * Sets top margins in pixels for the current mode; in the uploading state it changes nothing.
	 */
	private void resetTipViewPosition() {
		FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) tipTextView.getLayoutParams();
		if (currentMode == SCAN_QR) {
			// QR placement needs a framing rect; with no camera manager or no rect the tip is left
			// as it was.
			if (cameraManager == null) {
				return;
			}
			Rect frame = cameraManager.getFramingRect();
			if (frame == null) {
				return;
			}
			// For example, with frame.bottom 900 and density 3 the margin is 900 + 66 = 966.
			layoutParams.topMargin = frame.bottom + dp2px(22);
			tipTextView.setText(getText(R.string.scanner_tip));
			tipTextView.setCompoundDrawablePadding(0);
			tipTextView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
			tipTextView.setOnClickListener(null);
			tipTextView.setVisibility(View.VISIBLE);
			arTitleView.setVisibility(View.GONE);
		} else if (currentMode == SCAN_AR) {
			if (viewHeight <= 0) {
				viewHeight = arView.getHeight();
			}
			if (TextUtils.isEmpty(arStrategyTitle)) {
				tipTextView.setVisibility(View.GONE);
			} else {
				// For example, with viewHeight 1920 and density 3 the margin is 960 + 405 + 66 =
				// 1431.
				layoutParams.topMargin = viewHeight / 2 + dp2px(135) + dp2px(22);
				tipTextView.setVisibility(View.VISIBLE);
				tipTextView.setText(arStrategyTitle);
				tipTextView.setCompoundDrawablePadding(dp2px(2));
				tipTextView.setCompoundDrawablesWithIntrinsicBounds(null, null,
						getResources().getDrawable(R.drawable.ar_strategy_arrow), null);
				tipTextView.setOnClickListener(new View.OnClickListener() {
					@Override public void onClick(View view) {
						// Opens the strategy URL when one was given, otherwise shows a failure
						// toast.
						if (!TextUtils.isEmpty(arStrategyUrl)) {
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(arStrategyUrl));
							intent.addCategory(Intent.CATEGORY_DEFAULT);
							startActivity(intent);
						} else {
							Toast.makeText(ArSupportCaptureActivity.this, getString(R.string.zxing_ar_server_fail_msg),
									Toast.LENGTH_SHORT).show();
						}
					}
				});
				tipTextView.setVisibility(View.VISIBLE);
			}
			if (TextUtils.isEmpty(arTitle)) {
				arTitleView.setVisibility(View.GONE);
			} else {
				FrameLayout.LayoutParams params  = (FrameLayout.LayoutParams) arTitleView.getLayoutParams();
				// With viewHeight 1920 and density 3 this is 1920 - (960 + 405 + 126) = 429.
				params.topMargin = viewHeight - (viewHeight / 2 + dp2px(135) + dp2px(42));
				arTitleView.setText(arTitle);
				arTitleView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * The product is truncated toward zero: 22 dp at density 2.625 gives 57.75, so 57 px.
	 */
	public int dp2px(int dpValue) {
		final float scale = getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale);
	}

}
