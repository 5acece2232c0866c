/*
 * Start screen of the app. After layout it asks the server for the QR-code parameters and stores
 * them in sharePreferenceParam on a "01" answer. Its login button saves a phone number to
 * sharePreferenceLogin without contacting the server, and the saved phone gates the invite-code
 * and Bluetooth-recharge screens. The other buttons open their screens directly.
 */
package com.prinolix.qrcode.neimeng.huhehaote.activity;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.meituan.mobike.MobikeInit;
import com.meituan.mobike.home.MobikeHomeActivity;
import com.prinolix.qrcode.neimeng.huhehaote.R;
import com.prinolix.qrcode.neimeng.huhehaote.bigtools.AppMobikeProvider;
import com.prinolix.qrcode.neimeng.huhehaote.bigtools.ToastUtils;
import com.prinolix.qrcode.neimeng.huhehaote.net.action.LoadQrcodeParamAction;
import com.prinolix.qrcode.neimeng.huhehaote.parent.NormalTitleActivity;

import java.util.ArrayList;

/**
 * The app's start: loads the server's parameters into the stored params, signs in with the phone
 * number entered (kept as the signed-in phone) and opens the app's screens, one button each.
 */
public class ActivityMain extends NormalTitleActivity implements View.OnClickListener,
        LoadQrcodeParamAction.Inter_loadqrcodeparam {

    /**
     * The phone field is read only when the login button is pressed.
     */
    private EditText et_phone;
    private TextView tv_param_state;
    private TextView tv_login_phone;

    @Override
    protected void beforeLayout() {
        super.beforeLayout();
        // The bike-map module is set up before the layout, with a provider that styles its title
        // bar.
        MobikeInit.init(this, new AppMobikeProvider(this));
    }

    @Override
    protected void setActivityLayout() {
        super.setActivityLayout();
        setContentView(R.layout.activity_main);
    }

    @Override
    protected void onCreatebindView() {
        super.onCreatebindView();
        et_phone = findViewById(R.id.et_phone);
        tv_param_state = findViewById(R.id.tv_param_state);
        tv_login_phone = findViewById(R.id.tv_login_phone);
        Button btn_login = findViewById(R.id.btn_login);
        btn_login.setOnClickListener(this);
        findViewById(R.id.btn_mobike).setOnClickListener(this);
        findViewById(R.id.btn_invitecode).setOnClickListener(this);
        findViewById(R.id.btn_careful).setOnClickListener(this);
        findViewById(R.id.btn_bluetooth_recharge).setOnClickListener(this);
        findViewById(R.id.btn_face).setOnClickListener(this);
    }

    @Override
    protected void onCreateInitView() {
        super.onCreateInitView();
        setTitle(getString(R.string.app_name));
        // The back button is hidden because this is the first screen.
        findViewById(R.id.tv_title_back).setVisibility(View.GONE);
        // The saved phone is shown at start, so it survives restarts of the activity.
        showLoginPhone();
    }

    @Override
    protected void afterLayout() {
        super.afterLayout();
        // The answer arrives in onLoadQrcodeParamSucces or onLoadQrcodeParamFaild.
        new LoadQrcodeParamAction(this, this).sendAction();
    }

    private void showLoginPhone() {
        // A null or empty stored phone shows the not-logged-in text.
        String phone = sharePreferenceLogin.getLoginPhone();
        tv_login_phone.setText(TextUtils.isEmpty(phone) ? getString(R.string.main_not_login)
                : getString(R.string.main_login_phone, phone));
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_login) {
            String phone = et_phone.getText().toString().trim();
            // The number must be a 1 followed by 10 more digits after trimming. For example,
            // "12345678901" passes, while "2345678901" and a 10-digit number fail.
            if (!phone.matches("1\\d{10}")) {
                ToastUtils.showToast(this, getString(R.string.main_toast_phone));
                return;
            }
            // The phone is saved before the label refresh, so showLoginPhone reads the new value.
            sharePreferenceLogin.setLoginPhone(phone);
            showLoginPhone();
        } else if (id == R.id.btn_mobike) {
            MobikeHomeActivity.open(this);
        } else if (id == R.id.btn_invitecode) {
            // The invite code is queried by the signed-in phone.
            if (TextUtils.isEmpty(sharePreferenceLogin.getLoginPhone())) {
                ToastUtils.showToast(this, getString(R.string.main_toast_login_first));
                return;
            }
            startActivity(new Intent(this, ActivityBindInvitecode.class));
        } else if (id == R.id.btn_careful) {
            startActivity(new Intent(this, ActivityCareful.class));
        } else if (id == R.id.btn_bluetooth_recharge) {
            // The recharge order is placed for the signed-in phone.
            if (TextUtils.isEmpty(sharePreferenceLogin.getLoginPhone())) {
                ToastUtils.showToast(this, getString(R.string.main_toast_login_first));
                return;
            }
            startActivity(new Intent(this, ActivityBluetoothCardRecharge.class));
        } else if (id == R.id.btn_face) {
            startActivity(new Intent(this, FaceDetectorActivity.class));
        }
    }

    @Override
    public void onLoadQrcodeParamSucces(ArrayList<String> response) {
        // The first element is the result code, and on "01" the third element holds the parameter
        // info to store.
        if ("01".equals(response.get(0))) {
            sharePreferenceParam.setParamInfos(response.get(2));
            tv_param_state.setText(R.string.main_param_loaded);
        } else {
            tv_param_state.setText(R.string.main_param_failed);
            // Any other code is passed with the whole response to checkAllUpadate.
            checkAllUpadate(response.get(0), response);
        }
    }

    @Override
    public void onLoadQrcodeParamFaild(String err) {
        tv_param_state.setText(R.string.main_param_failed);
        // Network or request errors keep the old parameters and show the error in a dialog.
        showExceptionAlertDialog(err);
    }
}
