/*
 * Reports how the card write for an order ended by posting the order number and result to
 * "bluetooth/confirm" through BaseAction.send. It splits the reply into two callbacks: code "01"
 * calls onBluetoothSucces, while any other code or a failed request calls onBluetoothFaild with
 * the backend's message or the connection error.
 */
package com.prinolix.qrcode.neimeng.huhehaote.net.action;

import android.content.Context;

import com.google.gson.JsonObject;
import com.prinolix.qrcode.neimeng.huhehaote.net.BaseAction;

import java.util.ArrayList;

/**
 * Tells the backend how the card write of a paid order ended ("SUCCESS" or "FAILURE"): "01" when
 * it took the result.
 */
public class BluetoothResultConfirmAction extends BaseAction {

    public interface Inter_BluetoothResultConfirm {
        void onBluetoothSucces();

        void onBluetoothFaild(String msg);
    }

    private final Inter_BluetoothResultConfirm inter;

    public BluetoothResultConfirmAction(Context context, Inter_BluetoothResultConfirm inter) {
        super(context);
        this.inter = inter;
    }

    public void sendAction(String orderNo, String result) {
        JsonObject params = new JsonObject();
        params.addProperty("orderNo", orderNo);
        params.addProperty("result", result);
        send("bluetooth/confirm", params);
    }

    @Override
    protected void onSucces(ArrayList<String> response) {
        // Only the exact code "01" counts as taken; response[1] is the backend's msg, "" when it
        // sent none.
        if ("01".equals(response.get(0))) {
            inter.onBluetoothSucces();
        } else {
            inter.onBluetoothFaild(response.get(1));
        }
    }

    @Override
    protected void onFaild(String err) {
        inter.onBluetoothFaild(err);
    }
}
