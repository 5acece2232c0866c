/*
 * Declares static entry points into the native mpscard_jni library, along with fixed server
 * endpoint constants. Box calls take a BoxExchange and NFC calls take an NfcExchange as their
 * transport object. The two public Ble wrappers open a channel, run a private native call, then
 * send two fixed commands before returning the native status. IcErrorMessage turns an int status
 * into a message string.
 */
package com.ralnera.mpscard;

public class MpsCard {
    static {
        // Runs at class initialization. If the library cannot be loaded, the first use of MpsCard
        // fails with an UnsatisfiedLinkError.
        System.loadLibrary("mpscard_jni");
    }

	public static final String LOGINSERVERIP = "203.0.113.10";
	public static final int LOGINSERVERPORT = 6928;
    public static final String BASEURL = "http://203.0.113.10:2016/service/api/";
	
	public static final String SERVERIP = "203.0.113.20";
	public static final int SERVERPORT = 37775;

    /**
     * 登录读卡器App服务器
     */
    public static native int IcLoginSdk(String loginUrl, int port, String appno, String appkey, String phone, String imei);

    public static native int IcLoginBox(BoxExchange box, String merchno, String termno, String sessionId);
    public static native int IcBoxRead(BoxExchange box, CardInfo info);
    public static native int IcBoxRecharge(BoxExchange box, int chargeMoney, String cardId, int tradeNo, String tradeTime, int tradeLocation);
    public static native int IcBoxReadOper(BoxExchange box, BoxOper info);
    public static native int IcBoxWriteOper(BoxExchange box, String svcver, String time);

    public static native int IcNfcRead(NfcExchange nfc, CardInfo info);
    public static native int IcNfcRecharge(NfcExchange nfc, int chargeMoney, String cardId, int tradeNo, String tradeTime, int tradeLocation);

    public static native String IcErrorMessage(int uErrCode);
 
	/**
	 * 读取卡数据
	 * @param bleExchange    蓝牙接口
	 * @param cardInfo 读取的卡数据
	 * @return 命令执行状态
	 */
    private static native int IcBleRead(BleExchange bleExchange, CardInfo cardInfo);
    /**
     * Returns -1 without calling native code when the open-channel command gets no reply. After
     * that, only the native read's status is returned.
     */
    public static int IcBleReadPub(BleExchange bleExchange, CardInfo cardInfo) {
        String ret = bleExchange.writeBytes(BleExchange.mOpenSeChannel);
        if (ret == null) {
            return -1;
        }
        int res = IcBleRead(bleExchange, cardInfo);
        // Sent whatever the read result was. The replies to this command and to the close command
        // are discarded.
        ret = bleExchange.writeBytes("00a4040007A0000001510000");
        ret = bleExchange.writeBytes(BleExchange.mCloseSeChannel);
        return res;
    }

	/**
	 * 卡充值
	 * @param	bleExchange    蓝牙接口
	 * @param	chargeMoney 充值金额
	 * @param	cardId 卡号
	 * @param	tradeNo 交易序号
	 * @param	tradeTime 交易时间
	 * @param	tradeLocation 交易地点
	 * @return	命令执行状态
	 */
	private static native int IcBleRecharge(BleExchange bleExchange, int chargeMoney, String cardId, int tradeNo, String tradeTime, int tradeLocation);
    /**
     * Follows the same open, call, fixed command, close order as IcBleReadPub, returning -1 only
     * when opening the channel fails.
     */
    public static int IcBleRechargePub(BleExchange bleExchange, int chargeMoney, String cardId, int tradeNo, String tradeTime, int tradeLocation) {
        String ret = bleExchange.writeBytes(BleExchange.mOpenSeChannel);
        if (ret == null) {
            return -1;
        }

        int res = IcBleRecharge(bleExchange, chargeMoney, cardId, tradeNo, tradeTime, tradeLocation);
        ret = bleExchange.writeBytes("00a4040007A0000001510000");
        ret = bleExchange.writeBytes(BleExchange.mCloseSeChannel);
        return res;
    }
}
