/*
 * Posts the card type, holder name, ID number and card number to "card/careful". The whole [code,
 * msg, data] list goes to the caller, which is left to check for "01"; a failed request reaches
 * onCarefulFaild with the connection message.
 */
package com.prinolix.qrcode.neimeng.huhehaote.net.action;

import android.content.Context;

import com.google.gson.JsonObject;
import com.prinolix.qrcode.neimeng.huhehaote.net.BaseAction;

import java.util.ArrayList;

/**
 * Submits a card for its yearly review: "01" when the backend accepts the card for the holder.
 */
public class CardCarefulAction extends BaseAction {

    public interface Inter_cardcareful {
        void onCarefulSucces(ArrayList<String> response);

        void onCarefulFaild(String err);
    }

    private final Inter_cardcareful inter;

    public CardCarefulAction(Context context, Inter_cardcareful inter) {
        super(context);
        this.inter = inter;
    }

    public void sendAction(String cardType, String name, String idcard, String cardNo) {
        JsonObject params = new JsonObject();
        params.addProperty("cardType", cardType);
        params.addProperty("name", name);
        params.addProperty("idcard", idcard);
        params.addProperty("cardNo", cardNo);
        send("card/careful", params);
    }

    /**
     * There is no code check here, so a reply that rejects the card still arrives through
     * onCarefulSucces.
     */
    @Override
    protected void onSucces(ArrayList<String> response) {
        inter.onCarefulSucces(response);
    }

    @Override
    protected void onFaild(String err) {
        inter.onCarefulFaild(err);
    }
}
