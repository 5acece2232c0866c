package com.valteren.whpe.qrcode.bean.request;

/**
 * The Bluetooth card part of a recharge order: the amount and the balance before it, in
 * hundredths, and the address of the card's device.
 */
public class BluetoothInfoItem {
    private String amount;
    private String deviceId;
    private String originalAmount;

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setOriginalAmount(String originalAmount) {
        this.originalAmount = originalAmount;
    }
}
