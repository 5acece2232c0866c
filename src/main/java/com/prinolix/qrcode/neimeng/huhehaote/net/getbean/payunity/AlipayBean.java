package com.prinolix.qrcode.neimeng.huhehaote.net.getbean.payunity;

/**
 * The unified pay order's data for Alipay: the order number and the order string its SDK pays.
 */
public class AlipayBean {
    private String merchantOderNo;
    private PayParamBean payParam;

    public String getMerchantOderNo() {
        return merchantOderNo;
    }

    public PayParamBean getPayParam() {
        return payParam;
    }

    public static class PayParamBean {
        private String orderStr;

        public String getOrderStr() {
            return orderStr;
        }
    }
}
