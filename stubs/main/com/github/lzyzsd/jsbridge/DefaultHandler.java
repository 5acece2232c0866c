/*
 * Stand-in for the web bridge library (com.github.lzyzsd.jsbridge): the default handler, which
 * takes the messages for names nobody registered and leaves them unanswered.
 */
package com.github.lzyzsd.jsbridge;

public class DefaultHandler implements BridgeHandler {
    @Override
    public void handler(String data, CallBackFunction function) {
    }
}
