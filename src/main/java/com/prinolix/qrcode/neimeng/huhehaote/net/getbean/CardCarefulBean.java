package com.prinolix.qrcode.neimeng.huhehaote.net.getbean;

/**
 * The card review's data; the screen parses it and reads none of it.
 */
public class CardCarefulBean {
}
