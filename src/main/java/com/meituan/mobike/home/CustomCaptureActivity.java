/*
 * Customizes the library's capture screen. It opens without a title bar, returns a non-empty
 * decoded string to the caller as RESULT_OK with the text under KEY_RESULT, and returns
 * RESULT_CANCELED when the back key is released. An empty decode shows a dialog and restarts the
 * preview instead of finishing. A camera failure shows a non-cancelable dialog whose only button
 * finishes the activity.
 */
package com.meituan.mobike.home;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Window;

import com.google.zxing.client.mobike.CaptureActivity;
import com.meituan.mobike.R;

public class CustomCaptureActivity extends CaptureActivity {

    public static final String KEY_RESULT = "key_result";

    /**
     * The context must be an Activity, since the result comes back to its onActivityResult with
     * the given request code.
     */
    public static void startActivityForResult(Context context, int requestCode) {
        Intent intent = new Intent(context, CustomCaptureActivity.class);
        ((Activity) context).startActivityForResult(intent, requestCode);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Requested before super.onCreate, since a window feature cannot be requested once content
        // has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void handleDecodeResult(String result) {
        if (!TextUtils.isEmpty(result)) {
            Intent intent = new Intent();
            intent.putExtra(KEY_RESULT, result);
            setResult(RESULT_OK, intent);
            finish();
        } else {
            showErrorDialog();
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Handled on key release and returns true, so the superclass does not also act on the back
        // key.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            setResult(RESULT_CANCELED);
            finish();
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void handleOpenCameraException() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("无法使用摄像头，请检查应用是否有访问摄像头权限");
        builder.setPositiveButton(R.string.dialog_positive, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        builder.setCancelable(false);
        builder.show();
    }

    private void showErrorDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("暂不支持此二维码识别");
        builder.setPositiveButton(R.string.dialog_positive, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                restartPreviewAfterDelay(10L);
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                restartPreviewAfterDelay(10L);
            }
        });
        builder.show();
    }

}
