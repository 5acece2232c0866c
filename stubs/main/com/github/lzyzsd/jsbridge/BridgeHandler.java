/*
 * Stand-in for the web bridge library (com.github.lzyzsd.jsbridge), which no served package
 * holds under these names: a handler of the page's messages.
 */
package com.github.lzyzsd.jsbridge;

public interface BridgeHandler {
    /**
     * Handles one message of the page; {@code function} takes the reply, now or later.
     */
    void handler(String data, CallBackFunction function);
}
