package com.prinolix.qrcode.neimeng.huhehaote.net.getbean;

import java.util.List;

/**
 * The server's parameters, as the start screen stores them.
 */
public class LoadQrcodeParamBean {
    private CityQrParamConfigBean cityQrParamConfig;

    public CityQrParamConfigBean getCityQrParamConfig() {
        return cityQrParamConfig;
    }

    public static class CityQrParamConfigBean {
        /**
         * Card recharge amounts in hundredths, joined by "&"; empty for the local amounts.
         */
        private String cardAmount;
        private List<PayWayBean> payWay;

        public String getCardAmount() {
            return cardAmount;
        }

        public List<PayWayBean> getPayWay() {
            return payWay;
        }

        public static class PayWayBean {
            private String payWayCode;
            private String payWayName;
            /**
             * "prepay" for the pay ways a card recharge offers.
             */
            private String payWayType;

            public String getPayWayCode() {
                return payWayCode;
            }

            public String getPayWayName() {
                return payWayName;
            }

            public String getPayWayType() {
                return payWayType;
            }
        }
    }
}
