package com.meituan.mobike.handler;

import com.github.lzyzsd.jsbridge.a_2;
import com.github.lzyzsd.jsbridge.d;

public class LoginHandler implements a_2 {
    @Override
    public void handler(String data, d function) {
    }
}
