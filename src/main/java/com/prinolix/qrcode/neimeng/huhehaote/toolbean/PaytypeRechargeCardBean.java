/*
 * Holds one pay way for a card recharge as a code and a display name; BluetoothPaytypeGvAdapter
 * shows the name in its grid and hands back the code of the chosen entry.
 */
package com.prinolix.qrcode.neimeng.huhehaote.toolbean;

/**
 * A pay way offered for a card recharge.
 */
public class PaytypeRechargeCardBean {
    private String payWayCode;
    private String payWayName;

    public String getPayWayCode() {
        return payWayCode;
    }

    public void setPayWayCode(String payWayCode) {
        this.payWayCode = payWayCode;
    }

    public String getPayWayName() {
        return payWayName;
    }

    public void setPayWayName(String payWayName) {
        this.payWayName = payWayName;
    }
}
