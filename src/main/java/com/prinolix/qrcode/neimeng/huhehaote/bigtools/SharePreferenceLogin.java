package com.prinolix.qrcode.neimeng.huhehaote.bigtools;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The signed-in user: the phone number the requests are keyed by, empty when nobody is signed in.
 */
public class SharePreferenceLogin {
    private static final String KEY_LOGIN_PHONE = "loginPhone";
    private final SharedPreferences preferences;

    public SharePreferenceLogin(Context context) {
        preferences = context.getSharedPreferences("login", Context.MODE_PRIVATE);
    }

    public String getLoginPhone() {
        return preferences.getString(KEY_LOGIN_PHONE, "");
    }

    public void setLoginPhone(String phone) {
        preferences.edit().putString(KEY_LOGIN_PHONE, phone).apply();
    }
}
