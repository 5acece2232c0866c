package com.prinolix.qrcode.neimeng.huhehaote.net.getbean;

/**
 * The invite code query's data when the phone has a code.
 */
public class GetQueryBindInvitecodeBean {
    private String code;

    public String getCode() {
        return code;
    }
}
