/*
 * A chained-setter holder for what a StatusLayout shows. It keeps the context used for inflation,
 * layout resource ids for the loading and content states, and ViewStubs for the empty, other-error
 * and network-error states. Each setter stores its value and returns this, so the calls can be
 * chained before the manager is passed to StatusLayout.setStatusLayoutManager.
 */
package com.vise.xsnow.ui.status;

import android.content.Context;
import android.view.ViewStub;

public class StatusLayoutManager {
    private Context context;

    /**
     * Unset ids stay 0 and unset stubs stay null, and StatusLayout skips both.
     */
    private int loadingLayoutId;
    private int contentLayoutId;

    private ViewStub emptyStub;
    private ViewStub otherErrorStub;
    private ViewStub networkErrorStub;

    public StatusLayoutManager(Context context) {
        this.context = context;
    }

    public StatusLayoutManager setLoadingLayoutId(int loadingLayoutId) {
        this.loadingLayoutId = loadingLayoutId;
        return this;
    }

    public StatusLayoutManager setContentLayoutId(int contentLayoutId) {
        this.contentLayoutId = contentLayoutId;
        return this;
    }

    public StatusLayoutManager setEmptyStub(ViewStub emptyStub) {
        this.emptyStub = emptyStub;
        return this;
    }

    public StatusLayoutManager setOtherErrorStub(ViewStub otherErrorStub) {
        this.otherErrorStub = otherErrorStub;
        return this;
    }

    public StatusLayoutManager setNetworkErrorStub(ViewStub networkErrorStub) {
        this.networkErrorStub = networkErrorStub;
        return this;
    }

    public Context getContext() {
        return context;
    }

    public ViewStub getEmptyStub() {
        return emptyStub;
    }

    public ViewStub getNetworkErrorStub() {
        return networkErrorStub;
    }

    public ViewStub getOtherErrorStub() {
        return otherErrorStub;
    }

    public int getLoadingLayoutId() {
        return loadingLayoutId;
    }

    public int getContentLayoutId() {
        return contentLayoutId;
    }
}
