/*
 * Stand-in for the UnionPay payment SDK (billing): no payment plugin is on this device, so no
 * order is ever paid here; the order stays unpaid at the backend.
 */
package com.unionpay;

import android.content.Context;

public final class UPPayAssistEx {
    /** The answer of startPay when no payment plugin can take the order. */
    public static final int PLUGIN_NOT_FOUND = -1;

    private UPPayAssistEx() {
    }

    /**
     * Would hand the transaction number tn to the payment plugin; here it is not paid.
     */
    public static int startPay(Context context, String spId, String sysProvider, String tn, String mode) {
        return PLUGIN_NOT_FOUND;
    }
}
