/*
 * Posts an empty JSON object to "param/load" and passes the whole [code, msg, data] reply to the
 * caller unchecked. A request that fails, or a reply that does not parse, reaches
 * onLoadQrcodeParamFaild.
 */
package com.prinolix.qrcode.neimeng.huhehaote.net.action;

import android.content.Context;

import com.google.gson.JsonObject;
import com.prinolix.qrcode.neimeng.huhehaote.net.BaseAction;

import java.util.ArrayList;

/**
 * Loads the server's parameters: "01" with the JSON of LoadQrcodeParamBean.
 */
public class LoadQrcodeParamAction extends BaseAction {

    public interface Inter_loadqrcodeparam {
        void onLoadQrcodeParamSucces(ArrayList<String> response);

        void onLoadQrcodeParamFaild(String err);
    }

    private final Inter_loadqrcodeparam inter;

    public LoadQrcodeParamAction(Context context, Inter_loadqrcodeparam inter) {
        super(context);
        this.inter = inter;
    }

    public void sendAction() {
        // The body is "{}" because the request carries no parameters.
        send("param/load", new JsonObject());
    }

    @Override
    protected void onSucces(ArrayList<String> response) {
        inter.onLoadQrcodeParamSucces(response);
    }

    @Override
    protected void onFaild(String err) {
        inter.onLoadQrcodeParamFaild(err);
    }
}
