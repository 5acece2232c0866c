/*
 * Base class for the app's screens. onCreate opens the two preference stores, then runs five empty
 * hooks in a fixed order so a subclass can prepare the window, set its layout, find its views,
 * fill them and finish setup. The title helpers look up views by id and skip any the layout lacks.
 * One lazily created progress dialog is shared by the show and dismiss calls. The dialog helpers
 * build the project's AlertDialog for questions, notices and backend errors.
 */
package com.prinolix.qrcode.neimeng.huhehaote.parent;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.prinolix.qrcode.neimeng.huhehaote.R;
import com.prinolix.qrcode.neimeng.huhehaote.bigtools.SharePreferenceLogin;
import com.prinolix.qrcode.neimeng.huhehaote.bigtools.SharePreferenceParam;
import com.prinolix.qrcode.neimeng.huhehaote.view.AlertDialog;

import java.util.ArrayList;

/**
 * The screens' base: onCreate calls beforeLayout, setActivityLayout, onCreatebindView,
 * onCreateInitView and afterLayout in that order. A layout that includes layout_title gets the
 * title bar (rl_title, its title and a back button calling titleback).
 */
public class NormalTitleActivity extends AppCompatActivity {
    public SharePreferenceParam sharePreferenceParam;
    public SharePreferenceLogin sharePreferenceLogin;
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both stores are created before the hooks run, so any hook, beforeLayout included, can
        // read the stored parameters and login.
        sharePreferenceParam = new SharePreferenceParam(this);
        sharePreferenceLogin = new SharePreferenceLogin(this);
        // Window settings such as BackgroundTitleActivity's background come first, and views can
        // only be found after setActivityLayout has set the layout.
        beforeLayout();
        setActivityLayout();
        onCreatebindView();
        onCreateInitView();
        afterLayout();
    }

    protected void beforeLayout() {
    }

    protected void setActivityLayout() {
    }

    protected void onCreatebindView() {
    }

    protected void onCreateInitView() {
    }

    protected void afterLayout() {
    }

    //---------------------------------------------------------------- 标题栏
    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        // This is null when the layout does not include the title bar; then only the activity's
        // own title changes.
        TextView tv_title = findViewById(R.id.tv_title);
        if (tv_title != null) {
            tv_title.setText(title);
        }
    }

    public void setMyTitleColor(int colorRes) {
        View rl_title = findViewById(R.id.rl_title);
        if (rl_title != null) {
            rl_title.setBackgroundColor(ContextCompat.getColor(this, colorRes));
        }
    }

    /**
     * Has the public signature with one View parameter that a click handler needs; it just closes
     * the screen.
     */
    public void titleback(View v) {
        finish();
    }

    //---------------------------------------------------------------- 进度
    public void showProgress() {
        showProgress(getString(R.string.progress_loading));
    }

    public void showProgress(String msg) {
        // The dialog is made once and reused; a second call with another message only changes the
        // text of the dialog already showing.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            // It is not cancelable, so Back cannot close it; in this class only dissmissProgress
            // dismisses it.
            progressDialog.setCancelable(false);
        }
        progressDialog.setMessage(msg);
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    public void dissmissProgress() {
        // Does nothing when no dialog was ever made or the dialog is already hidden.
        if (progressIsShow()) {
            progressDialog.dismiss();
        }
    }

    public boolean progressIsShow() {
        return progressDialog != null && progressDialog.isShowing();
    }

    //---------------------------------------------------------------- 对话框
    /**
     * A question with 确定 (runs the listener) and 取消.
     */
    public void showAlertDialog(String msg, View.OnClickListener listener) {
        new AlertDialog(this).builder().setCancelable(false)
                .setTitle(getString(R.string.dialog_tip))
                .setMsg(msg)
                .setPositiveButton(getString(R.string.dialog_sure), listener)
                .setNegativeButton(getString(R.string.dialog_cancel), null)
                .show();
    }

    /**
     * A message with its title and one 确定 that runs the listener.
     */
    public void showTitleAlertDialog(String title, String msg, View.OnClickListener listener) {
        new AlertDialog(this).builder().setCancelable(false)
                .setTitle(title)
                .setMsg(msg)
                .setPositiveButton(getString(R.string.dialog_sure), listener)
                .show();
    }

    public void showExceptionAlertDialog() {
        showExceptionAlertDialog(getString(R.string.net_exception));
    }

    public void showExceptionAlertDialog(String msg) {
        // Unlike the two dialogs above, this one stays cancelable, and its button has no listener,
        // so it only closes.
        new AlertDialog(this).builder()
                .setTitle(getString(R.string.dialog_tip))
                .setMsg(TextUtils.isEmpty(msg) ? getString(R.string.net_exception) : msg)
                .setPositiveButton(getString(R.string.dialog_sure), null)
                .show();
    }

    /**
     * The backend codes a screen does not handle itself: shows the backend's message, or the code
     * when it sent none.
     */
    public void checkAllUpadate(String code, ArrayList<String> response) {
        // response[1] is the backend's msg; a null list or a list with one element gives "".
        // Example: code "05" with an empty msg shows net_code_failed formatted with "05".
        String msg = response != null && response.size() > 1 ? response.get(1) : "";
        showExceptionAlertDialog(TextUtils.isEmpty(msg) ? getString(R.string.net_code_failed, code) : msg);
    }
}
