package com.prinolix.qrcode.neimeng.huhehaote.bigtools;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.alipay.sdk.app.PayTask;
import com.prinolix.qrcode.neimeng.huhehaote.net.getbean.payunity.WeichatBean;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.unionpay.UPPayAssistEx;

/**
 * Starts the payment of a unified pay order with the SDK of its pay way. Whether the order was
 * paid is asked of the backend afterwards (the order query), never taken from the SDK.
 */
public class PayUtils {
    /** UnionPay's production mode. */
    private static final String UNION_MODE = "00";
    /** The message that reaches the handler once Alipay has answered. */
    public static final int SDK_PAY_FLAG = 1;

    public static void unionPay(Activity activity, String tn) {
        UPPayAssistEx.startPay(activity, null, null, tn, UNION_MODE);
    }

    /**
     * Alipay blocks while it pays, so it runs off the main thread; its answer reaches the handler
     * as SDK_PAY_FLAG with the result map.
     */
    public static void aliPay(final Activity activity, final String orderStr, final Handler handler) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Message msg = new Message();
                msg.what = SDK_PAY_FLAG;
                msg.obj = new PayTask(activity).payV2(orderStr, true);
                handler.sendMessage(msg);
            }
        }).start();
    }

    public static void weichatPay(Context context, WeichatBean weichatBean) {
        WeichatBean.PayParamBean param = weichatBean.getPayParam();
        IWXAPI api = WXAPIFactory.createWXAPI(context, param.getAppId());
        api.registerApp(param.getAppId());
        PayReq req = new PayReq();
        req.appId = param.getAppId();
        req.partnerId = param.getPartnerId();
        req.prepayId = param.getPrepayId();
        req.packageValue = param.getPackageValue();
        req.nonceStr = param.getNonceStr();
        req.timeStamp = param.getTimeStamp();
        req.sign = param.getSign();
        api.sendReq(req);
    }
}
