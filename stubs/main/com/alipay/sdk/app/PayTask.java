/*
 * Stand-in for the Alipay payment SDK (billing): no payment is made here; each order string is
 * answered as not paid, and the order stays unpaid at the backend.
 */
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {
    /** The status of a payment that did not complete. */
    public static final String STATUS_NOT_PAID = "6001";

    public PayTask(Activity activity) {
    }

    /**
     * Pays the order string; blocks like a payment would, and answers with resultStatus, memo and
     * result.
     */
    public Map<String, String> payV2(String orderInfo, boolean showLoading) {
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", STATUS_NOT_PAID);
        result.put("memo", "支付未完成");
        result.put("result", "");
        return result;
    }
}
