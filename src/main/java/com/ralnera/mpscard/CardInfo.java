/*
 * Mutable bean for card data, passed to the native read calls IcBoxRead, IcNfcRead and IcBleRead.
 * It carries the card number, balance, online and offline trade counters, phone number, and the
 * details of one trade.
 */
package com.ralnera.mpscard;

/**
 * Setters do no checking. Strings default to null and ints to 0 until they are set.
 */
public class CardInfo {
    private String cardid;		   // 卡号
    private int cardmoney;          // 卡内余额
    private int onlinetradeno;      // 最新联机交易序号
    private int offlinetradeno;     // 最新脱机交易序号
    private String mobileno;	   // 手机号
    private String tradetype;        // 交易类型
    private int tradeno;            // 交易序号
    private int trademoney;         // 交易金额
    /**
     * Stored as a string here, while the recharge calls in MpsCard take the trade location as an
     * int.
     */
    private String tradeterm;		// 交易所在网点
    /**
     * Kept as a string, the same type the recharge calls take for tradeTime.
     */
    private String tradetime;		// 交易时间

    public String getCardid() {
        return cardid;
    }
    public void setCardid(String cardid) {
        this.cardid = cardid;
    }

    public int getCardmoney() {
        return cardmoney;
    }
    public void setCardmoney(int cardmoney) {
        this.cardmoney = cardmoney;
    }

    public int getOnlinetradeno() {
        return onlinetradeno;
    }
    public void setOnlinetradeno(int onlinetradeno) {
        this.onlinetradeno = onlinetradeno;
    }

    public int getOfflinetradeno() {
        return offlinetradeno;
    }
    public void setOfflinetradeno(int offlinetradeno) {
        this.offlinetradeno = offlinetradeno;
    }

    public String getMobileno() {
        return mobileno;
    }
    public void setMobileno(String mobileno) {
        this.mobileno = mobileno;
    }

    public String getTradetype() {
        return tradetype;
    }
    public void setTradetype(String tradetype) {
        this.tradetype = tradetype;
    }

    public int getTradeno() {
        return tradeno;
    }
    public void setTradeno(int tradeno) {
        this.tradeno = tradeno;
    }

    public int getTrademoney() {
        return trademoney;
    }
    public void setTrademoney(int trademoney) {
        this.trademoney = trademoney;
    }

    public String getTradeterm() {
        return tradeterm;
    }
    public void setTradeterm(String tradeterm) {
        this.tradeterm = tradeterm;
    }

    public String getTradetime() {
        return tradetime;
    }
    public void setTradetime(String tradetime) {
        this.tradetime = tradetime;
    }
}
