package com.meituan.mobike.widget;

import com.github.lzyzsd.jsbridge.BridgeWebView;
import com.github.lzyzsd.jsbridge.BridgeWebViewClient;

/**
 * The bridge client of the bike-map page's web view.
 */
public class LocalWebViewClient extends BridgeWebViewClient {

    public LocalWebViewClient(BridgeWebView webView) {
        super(webView);
    }
}
