/*
 * Stand-in for the web bridge library (com.github.lzyzsd.jsbridge): a web view whose page sends
 * messages as URLs jsbridge://message/<handler name>?id=<callback id>&data=<data>. Each goes to
 * the handler registered under its name (else the default one); the reply goes back to the page
 * as javascript:JsBridge.reply("<callback id>","<reply>").
 */
package com.github.lzyzsd.jsbridge;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.webkit.WebView;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Routes each bridge URL to the handler registered under its last path segment, else to the
 * default one; a reply is loaded as a JavaScript call only when the URL carried an id, with null
 * sent as empty text.
 */
public class BridgeWebView extends WebView {

    public static final String SCHEME = "jsbridge://";

    private final Map<String, BridgeHandler> handlers = new HashMap<>();
    private BridgeHandler defaultHandler = new DefaultHandler();

    public BridgeWebView(Context context) {
        super(context);
        setWebViewClient(generateBridgeWebViewClient());
    }

    public BridgeWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWebViewClient(generateBridgeWebViewClient());
    }

    public BridgeWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setWebViewClient(generateBridgeWebViewClient());
    }

    public BridgeWebViewClient generateBridgeWebViewClient() {
        return new BridgeWebViewClient(this);
    }

    public void setDefaultHandler(BridgeHandler handler) {
        defaultHandler = handler;
    }

    public void registerHandler(String name, BridgeHandler handler) {
        if (handler != null) {
            handlers.put(name, handler);
        }
    }

    void handleMessage(String url) {
        Uri uri = Uri.parse(url);
        final String id = uri.getQueryParameter("id");
        BridgeHandler handler = handlers.get(uri.getLastPathSegment());
        if (handler == null) {
            handler = defaultHandler;
        }
        handler.handler(uri.getQueryParameter("data"), new CallBackFunction() {
            @Override
            public void onCallBack(String data) {
                if (id != null) {
                    loadUrl("javascript:JsBridge.reply(" + JSONObject.quote(id) + ","
                            + JSONObject.quote(data == null ? "" : data) + ")");
                }
            }
        });
    }
}
