package com.prinolix.qrcode.neimeng.huhehaote.view.adapter;

/**
 * The recharge card amount grid, named by FrgBluetoothRechargeTopay's field only; the screen shows
 * its amounts with MoneyGridAdapter.
 */
public class MoneyGridRechargeCardAdapter {
}
