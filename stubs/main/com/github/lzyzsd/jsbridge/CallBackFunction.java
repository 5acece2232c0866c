/*
 * Stand-in for the web bridge library (com.github.lzyzsd.jsbridge): the reply function that a
 * handler answers the page with.
 */
package com.github.lzyzsd.jsbridge;

public interface CallBackFunction {
    void onCallBack(String data);
}
