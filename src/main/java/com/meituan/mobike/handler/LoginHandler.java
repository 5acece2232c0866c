/*
 * Bridge handler that accepts calls but neither reads the data nor invokes the callback.
 */
package com.meituan.mobike.handler;

import com.github.lzyzsd.jsbridge.BridgeHandler;
import com.github.lzyzsd.jsbridge.CallBackFunction;

public class LoginHandler implements BridgeHandler {
    @Override
    public void handler(String data, CallBackFunction function) {
    }
}
