package com.prinolix.qrcode.neimeng.huhehaote.net.getbean.payunity;

/**
 * The unified pay order's data for UnionPay: the order number and the transaction number its SDK pays.
 */
public class UnionBean {
    private String merchantOderNo;
    private PayParamBean payParam;

    public String getMerchantOderNo() {
        return merchantOderNo;
    }

    public PayParamBean getPayParam() {
        return payParam;
    }

    public static class PayParamBean {
        private String tn;

        public String getTn() {
            return tn;
        }
    }
}
