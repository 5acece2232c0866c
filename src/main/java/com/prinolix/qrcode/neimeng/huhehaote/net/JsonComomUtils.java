package com.prinolix.qrcode.neimeng.huhehaote.net;

import com.google.gson.Gson;

public class JsonComomUtils {

    /**
     * Parses the JSON into a new object of the bean's class. The bean only names the class; the
     * caller casts the result back to it.
     */
    public static Object parseAllInfo(String json, Object bean) {
        return new Gson().fromJson(json, bean.getClass());
    }
}
