package com.prinolix.qrcode.neimeng.huhehaote.net.action;

import android.content.Context;

import com.google.gson.JsonObject;
import com.prinolix.qrcode.neimeng.huhehaote.net.BaseAction;

import java.util.ArrayList;

/**
 * Queries the payment of an order: "01" with the JSON of GetOrderPayBean.
 */
public class QueryOrderPayAction extends BaseAction {

    public interface Inter_Queryorderpayinfo {
        void onQueryorderpaySucces(ArrayList<String> response);

        void onQueryorderpayFaild(String err);
    }

    private final Inter_Queryorderpayinfo inter;

    public QueryOrderPayAction(Context context, Inter_Queryorderpayinfo inter) {
        super(context);
        this.inter = inter;
    }

    /**
     * Queries the orders of the channel whose key (e.g. "merchantOrderNo") has the value.
     */
    public void sendAction(String channel, String key, String value) {
        JsonObject params = new JsonObject();
        params.addProperty("channel", channel);
        params.addProperty(key, value);
        send("order/query", params);
    }

    @Override
    protected void onSucces(ArrayList<String> response) {
        inter.onQueryorderpaySucces(response);
    }

    @Override
    protected void onFaild(String err) {
        inter.onQueryorderpayFaild(err);
    }
}
