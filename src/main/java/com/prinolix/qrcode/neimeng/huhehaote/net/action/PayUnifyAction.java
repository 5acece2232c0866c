/*
 * Places a pay order by posting amount, order type, card number, pay way, phone, product, card
 * type, discount and a nested card description to "pay/unify". The caller receives the whole
 * [code, msg, data] reply unchecked; failures reach onPayUnifyFaild.
 */
package com.prinolix.qrcode.neimeng.huhehaote.net.action;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.prinolix.qrcode.neimeng.huhehaote.net.BaseAction;
import com.valteren.whpe.qrcode.bean.request.BluetoothInfoItem;

import java.util.ArrayList;

/**
 * Places a unified pay order: "01" with the order number and the pay parameters of the pay way.
 */
public class PayUnifyAction extends BaseAction {

    public interface Inter_queryqruserinfo {
        void onPayUnifySucces(ArrayList<String> datalist);

        void onPayUnifyFaild(String msg);
    }

    private final Inter_queryqruserinfo inter;

    public PayUnifyAction(Context context, Inter_queryqruserinfo inter) {
        super(context);
        this.inter = inter;
    }

    /**
     * amount in hundredths; bluetoothInfo describes the card the order recharges.
     */
    public void sendAction(int amount, String orderType, String cardNo, String payWayCode, String phone,
                           String productCode, String cardType, String discount, BluetoothInfoItem bluetoothInfo) {
        JsonObject params = new JsonObject();
        // Sent as a JSON number rather than a string, for example 1000 for 10.00.
        params.addProperty("amount", amount);
        params.addProperty("orderType", orderType);
        params.addProperty("cardNo", cardNo);
        params.addProperty("payWayCode", payWayCode);
        params.addProperty("phone", phone);
        params.addProperty("productCode", productCode);
        params.addProperty("cardType", cardType);
        params.addProperty("discount", discount);
        // Gson turns the item's fields into a nested object; a null bluetoothInfo gives a JSON
        // null element.
        params.add("bluetoothInfo", new Gson().toJsonTree(bluetoothInfo));
        send("pay/unify", params);
    }

    @Override
    protected void onSucces(ArrayList<String> response) {
        // The caller reads response[0] for "01" and response[2] for the order data.
        inter.onPayUnifySucces(response);
    }

    @Override
    protected void onFaild(String err) {
        inter.onPayUnifyFaild(err);
    }
}
