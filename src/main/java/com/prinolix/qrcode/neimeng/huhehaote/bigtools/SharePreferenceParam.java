/*
 * Keeps the parameter JSON as one string in the private preferences file "param". Until something
 * stores it, the getter returns an empty string. apply() writes to disk in the background, while a
 * read in the same process already sees the new value.
 */
package com.prinolix.qrcode.neimeng.huhehaote.bigtools;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The server's parameters (the JSON of LoadQrcodeParamBean) as the start screen loaded them.
 */
public class SharePreferenceParam {
    private static final String KEY_PARAM_INFOS = "paramInfos";
    private final SharedPreferences preferences;

    public SharePreferenceParam(Context context) {
        preferences = context.getSharedPreferences("param", Context.MODE_PRIVATE);
    }

    public String getParamInfos() {
        return preferences.getString(KEY_PARAM_INFOS, "");
    }

    public void setParamInfos(String paramInfos) {
        preferences.edit().putString(KEY_PARAM_INFOS, paramInfos).apply();
    }
}
