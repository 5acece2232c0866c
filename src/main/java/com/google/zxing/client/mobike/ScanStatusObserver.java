/*
 * Observer callbacks for scan-page events: entry, user exit, parsing start and success.
 */
package com.google.zxing.client.mobike;

/**
 *  扫码页面的状态观察
 */
public interface ScanStatusObserver {

    void scanActivityEnter();

    void scanActivityUserExit();

    void scanParseBegin();

    void scanSuccess();
}
