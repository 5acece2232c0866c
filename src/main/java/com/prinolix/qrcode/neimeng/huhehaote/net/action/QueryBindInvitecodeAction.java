/*
 * Posts the phone and a type to "invitecode/query" and hands the whole [code, msg, data] list to
 * the caller. The caller tells a phone with a code from one without by response[0]; failed
 * requests reach onQueryBindInvitevodeFaild.
 */
package com.prinolix.qrcode.neimeng.huhehaote.net.action;

import android.content.Context;

import com.google.gson.JsonObject;
import com.prinolix.qrcode.neimeng.huhehaote.net.BaseAction;

import java.util.ArrayList;

/**
 * Asks the backend for the invite code of a phone: "01" with {"code":…} when it has one, "03"
 * when it has none.
 */
public class QueryBindInvitecodeAction extends BaseAction {

    public interface Inter_QueryBindInvitevode {
        void onQueryBindInvitevodeSucces(ArrayList<String> response);

        void onQueryBindInvitevodeFaild(String err);
    }

    private final Inter_QueryBindInvitevode inter;

    public QueryBindInvitecodeAction(Context context, Inter_QueryBindInvitevode inter) {
        super(context);
        this.inter = inter;
    }

    public void sendAction(String phone, String type) {
        JsonObject params = new JsonObject();
        params.addProperty("phone", phone);
        params.addProperty("type", type);
        send("invitecode/query", params);
    }

    @Override
    protected void onSucces(ArrayList<String> response) {
        // Both "01" and "03" are normal replies and arrive here; only a failed request or an
        // unparsable reply goes to the failure callback.
        inter.onQueryBindInvitevodeSucces(response);
    }

    @Override
    protected void onFaild(String err) {
        inter.onQueryBindInvitevodeFaild(err);
    }
}
