/*
 * Holds the data Gson parses from a WeChat pay order: the order number and, in payParam, the seven
 * fields of the signed request. Only getters exist, and Gson fills the fields by name, so each
 * field name must match its JSON key exactly, including merchantOderNo.
 */
package com.prinolix.qrcode.neimeng.huhehaote.net.getbean.payunity;

/**
 * The unified pay order's data for WeChat Pay: the order number and the signed request its SDK
 * sends.
 */
public class WeichatBean {
    private String merchantOderNo;
    private PayParamBean payParam;

    public String getMerchantOderNo() {
        return merchantOderNo;
    }

    public PayParamBean getPayParam() {
        return payParam;
    }

    public static class PayParamBean {
        private String appId;
        private String partnerId;
        private String prepayId;
        /**
         * Gson matches this field by the key "packageValue"; no annotation maps it to another key.
         */
        private String packageValue;
        private String nonceStr;
        private String timeStamp;
        private String sign;

        public String getAppId() {
            return appId;
        }

        public String getPartnerId() {
            return partnerId;
        }

        public String getPrepayId() {
            return prepayId;
        }

        public String getPackageValue() {
            return packageValue;
        }

        public String getNonceStr() {
            return nonceStr;
        }

        public String getTimeStamp() {
            return timeStamp;
        }

        public String getSign() {
            return sign;
        }
    }
}
