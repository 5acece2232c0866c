/*
 * Wraps an IsoDep tag to send hex or raw command bytes and return the reply as hex. The 3-second
 * timeout is set at construction, and any exception or null reply gives null.
 */
package com.ralnera.mpscard;

import android.app.Activity;
import android.nfc.tech.IsoDep;

import com.secure.element.SeCommands;
import com.ralnera.util.HexUtil;

public class NfcExchange {
    private IsoDep mIsoDep;
    private Activity mActivity;

    private static final int TIMEOUT = 3 * 1000;

    /**
     * Both command byte arrays are fetched once, when the class loads.
     */
    public static byte[] mOpenSeChannel = SeCommands.getInstance().getOpenChannel();
    public static byte[] mCloseSeChannel = SeCommands.getInstance().getCloseChannel();

    public NfcExchange(IsoDep isoDep, Activity activity) {
        mIsoDep = isoDep;
        mIsoDep.setTimeout(TIMEOUT);
        mActivity = activity;
    }

    public String transceive(String hex) {
        // Two hex characters make one byte, so an odd-length string drops its last character.
        byte[] data = new byte[hex.length() / 2];
        HexUtil.hexToBytes(hex, data, 0);
        return writeBytes(data);
    }

    public String writeBytes(byte[] data) {
        try {
            byte[] response = mIsoDep.transceive(data);
            if (response == null) {
                return null;
            }
            return HexUtil.toHex(response, 0, response.length);
        } catch (Exception e) {
            return null;
        }
    }
}
