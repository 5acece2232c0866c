/*
 * Lists the display states with the integer codes 0 to 4, which StatusLayout uses as keys for its
 * view map.
 */
package com.vise.xsnow.ui.status;

public enum StatusType {
    CONTENT(0),
    LOADING(1),
    EMPTY(2),
    NETWORK_ERROR(3),
    OTHER_ERROR(4);

    private int code;

    StatusType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
