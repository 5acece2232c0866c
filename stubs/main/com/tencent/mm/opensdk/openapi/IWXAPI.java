/*
 * Stand-in for the WeChat Pay SDK's API (billing): see WXAPIFactory.
 */
package com.tencent.mm.opensdk.openapi;

import com.tencent.mm.opensdk.modelpay.PayReq;

public interface IWXAPI {
    boolean registerApp(String appId);

    /** Hands the request to WeChat; false when it was not taken. */
    boolean sendReq(PayReq req);
}
