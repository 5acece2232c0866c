/*
 * Stand-in for the native card library mpscard_jni behind MpsCard's native methods, joined as a
 * Robolectric shadow of MpsCard (robolectric.properties). It does the card work only by APDUs
 * through the exchange it is handed (BleExchange, BoxExchange, NfcExchange) and parses the
 * replies into CardInfo / BoxOper; the commands are those of the e-purse (see
 * com.ralnera.standin.TransitCard). IcLoginSdk and IcLoginBox are sign-ins: plain, they succeed.
 * A load is stamped with the phone's clock and its tradeLocation as the terminal number; its MAC2
 * is left zero, as no key server stands in. Results: 0 success, else a code IcErrorMessage names.
 */
package com.ralnera.mpscard;

import com.ralnera.util.HexUtil;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.function.UnaryOperator;

@Implements(MpsCard.class)
public class ShadowMpsCard {
    static final int NO_REPLY = 1, SELECT = 2, CARD_ID = 3, PHONE = 4, BALANCE = 5, TRADE_NO = 6,
            RECORD = 7, WRONG_CARD = 8, WRONG_TRADE_NO = 9, LOAD_INIT = 10, LOAD = 11, OPER = 12;
    private static final String[] MESSAGES = {"成功", "卡片无响应", "选择应用失败", "读卡号失败",
            "读手机号失败", "读余额失败", "读交易序号失败", "读交易记录失败", "卡号不符", "交易序号不符",
            "圈存初始化失败", "圈存失败", "读写操作员失败"};

    /** A failed step: its code. */
    private static class CardError extends Exception {
        final int code;

        CardError(int code) {
            this.code = code;
        }
    }

    /**
     * Robolectric runs this empty body in place of MpsCard's own static initializer, so none of
     * that initializer's work happens when MpsCard is first used in a test.
     */
    @Implementation
    protected static void __staticInitializer__() {
        // no native library to load
    }

    @Implementation
    protected static int IcLoginSdk(String loginUrl, int port, String appno, String appkey, String phone, String imei) {
        return 0;
    }

    @Implementation
    protected static int IcLoginBox(BoxExchange box, String merchno, String termno, String sessionId) {
        return 0;
    }

    @Implementation
    protected static String IcErrorMessage(int code) {
        if (code == -1) return "通讯失败";
        return code >= 0 && code < MESSAGES.length ? MESSAGES[code] : "未知错误(" + code + ")";
    }

    @Implementation
    protected static int IcBleRead(BleExchange ble, CardInfo info) {
        return read(ble::transceive, info);
    }

    @Implementation
    protected static int IcBleRecharge(BleExchange ble, int money, String cardId, int tradeNo, String tradeTime, int location) {
        return recharge(ble::transceive, money, cardId, tradeNo, location);
    }

    @Implementation
    protected static int IcBoxRead(BoxExchange box, CardInfo info) {
        return read(box::transceive, info);
    }

    @Implementation
    protected static int IcBoxRecharge(BoxExchange box, int money, String cardId, int tradeNo, String tradeTime, int location) {
        return recharge(box::transceive, money, cardId, tradeNo, location);
    }

    @Implementation
    protected static int IcNfcRead(NfcExchange nfc, CardInfo info) {
        return read(nfc::transceive, info);
    }

    @Implementation
    protected static int IcNfcRecharge(NfcExchange nfc, int money, String cardId, int tradeNo, String tradeTime, int location) {
        return recharge(nfc::transceive, money, cardId, tradeNo, location);
    }

    @Implementation
    protected static int IcBoxReadOper(BoxExchange box, BoxOper oper) {
        try {
            String data = send(box::transceive, "FFB1000000", OPER);
            int ol = Integer.parseInt(data.substring(0, 2), 16) * 2;
            oper.setOper(ascii(data.substring(2, 2 + ol)));
            oper.setOpertime(ascii(data.substring(4 + ol)));
            return 0;
        } catch (CardError e) {
            return e.code;
        }
    }

    @Implementation
    protected static int IcBoxWriteOper(BoxExchange box, String svcver, String time) {
        String data = lv(svcver) + lv(time);
        try {
            send(box::transceive, "FFD10000" + hex(data.length() / 2, 1) + data, OPER);
            return 0;
        } catch (CardError e) {
            return e.code;
        }
    }

    private static int read(UnaryOperator<String> card, CardInfo info) {
        try {
            send(card, "00A40000021001", SELECT);
            String file15 = send(card, "00B0950000", CARD_ID);
            String phone = send(card, "00B0960000", PHONE);
            String balance = send(card, "805C000204", BALANCE);
            String load = send(card, "805000020B" + "01" + "00000000" + "000000000000", TRADE_NO);
            String purchase = send(card, "805001020B" + "01" + "00000000" + "000000000000", TRADE_NO);
            String record = card.apply("00B201C400");
            if (record == null) throw new CardError(NO_REPLY);
            info.setCardid(file15.substring(24, 40));
            info.setMobileno(phone.replace("F", ""));
            info.setCardmoney(Integer.parseInt(balance, 16));
            info.setOnlinetradeno(Integer.parseInt(load.substring(8, 12), 16));
            info.setOfflinetradeno(Integer.parseInt(purchase.substring(8, 12), 16));
            if (record.endsWith("9000") && record.length() == 50) {
                info.setTradeno(Integer.parseInt(record.substring(0, 4), 16));
                info.setTrademoney(Integer.parseInt(record.substring(10, 18), 16));
                info.setTradetype(record.substring(18, 20));
                info.setTradeterm(record.substring(20, 32));
                info.setTradetime(record.substring(32, 46));
            } else if (!record.equals("6A83")) {    // 6A83: no trade yet
                throw new CardError(RECORD);
            }
            return 0;
        } catch (CardError e) {
            return e.code;
        }
    }

    private static int recharge(UnaryOperator<String> card, int money, String cardId, int tradeNo, int location) {
        try {
            send(card, "00A40000021001", SELECT);
            if (!send(card, "00B0950000", CARD_ID).substring(24, 40).equals(cardId)) {
                throw new CardError(WRONG_CARD);
            }
            String init = send(card, "805000020B" + "01" + hex(money, 4) + String.format(Locale.US, "%012d", location), LOAD_INIT);
            if (Integer.parseInt(init.substring(8, 12), 16) != tradeNo) {
                throw new CardError(WRONG_TRADE_NO);
            }
            String now = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date());
            send(card, "805200000B" + now + "00000000" + "04", LOAD);
            return 0;
        } catch (CardError e) {
            return e.code;
        }
    }

    /** The reply's data, without the status word, or the step's code unless the card says 9000. */
    private static String send(UnaryOperator<String> card, String apdu, int code) throws CardError {
        String reply = card.apply(apdu);
        if (reply == null) throw new CardError(NO_REPLY);
        if (!reply.endsWith("9000")) throw new CardError(code);
        return reply.substring(0, reply.length() - 4);
    }

    private static String hex(int value, int bytes) {
        return String.format(Locale.US, "%0" + bytes * 2 + "X", value);
    }

    private static String lv(String s) {
        byte[] b = s.getBytes();
        return hex(b.length, 1) + HexUtil.toHex(b, 0, b.length);
    }

    private static String ascii(String hex) {
        byte[] b = new byte[hex.length() / 2];
        HexUtil.hexToBytes(hex, b, 0);
        return new String(b);
    }
}
