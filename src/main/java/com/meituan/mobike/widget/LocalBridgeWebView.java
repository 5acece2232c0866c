/*
 * Subclasses the JsBridge BridgeWebView to log which constructor ran and to supply its own bridge
 * client type.
 */
package com.meituan.mobike.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;

import com.github.lzyzsd.jsbridge.BridgeWebView;
import com.github.lzyzsd.jsbridge.BridgeWebViewClient;

public class LocalBridgeWebView extends BridgeWebView {

    public LocalBridgeWebView(Context context) {
        super(context);
        Log.e("TAG", "super(context)");
    }

    public LocalBridgeWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        Log.e("TAG", "super(context, attrs)");
    }

    public LocalBridgeWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        Log.e("TAG", "super(context, attrs, defStyle)");
    }

    /**
     * Each call builds a new LocalWebViewClient around this view in place of the client the base
     * class would generate.
     */
    @Override
    public BridgeWebViewClient generateBridgeWebViewClient() {
        return new LocalWebViewClient(this);
    }
}
