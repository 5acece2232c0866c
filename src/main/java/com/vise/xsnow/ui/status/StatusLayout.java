/*
 * A FrameLayout that, once given a StatusLayoutManager, adds one child for each configured state.
 * The content and loading layouts are inflated and stored in a SparseArray keyed by their
 * StatusType code. The empty, other-error and network-error ViewStubs are added as they are.
 * Children are added in the order content, loading, empty, other-error, network-error, so later
 * children draw above earlier ones.
 */
package com.vise.xsnow.ui.status;

import android.content.Context;
import android.support.annotation.LayoutRes;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

public class StatusLayout extends FrameLayout {
    private StatusLayoutManager statusLayoutManager;
    private SparseArray<View> statusViews = new SparseArray<>();

    //添加状态布局
    public void setStatusLayoutManager(StatusLayoutManager statusLayoutManager) {
        // Children are added as soon as the manager is set, so the manager must be fully
        // configured before this call.
        this.statusLayoutManager = statusLayoutManager;
        addStatusViews();
    }

    //添加各个状态的View
    private void addStatusViews() {
        // A layout id of 0 means the state is not configured and it is skipped; a null stub is
        // skipped the same way.
        if (statusLayoutManager.getContentLayoutId() != 0) {
            addStatusView(statusLayoutManager.getContentLayoutId(), StatusType.CONTENT.getCode());
        }

        if (statusLayoutManager.getLoadingLayoutId() != 0) {
            addStatusView(statusLayoutManager.getLoadingLayoutId(), StatusType.LOADING.getCode());
        }

        if (statusLayoutManager.getEmptyStub() != null) {
            addView(statusLayoutManager.getEmptyStub());
        }

        if (statusLayoutManager.getOtherErrorStub() != null) {
            addView(statusLayoutManager.getOtherErrorStub());
        }

        if (statusLayoutManager.getNetworkErrorStub() != null) {
            addView(statusLayoutManager.getNetworkErrorStub());
        }
    }

    //添加对应状态View到StatusLayout布局
    private void addStatusView(@LayoutRes int resource, int statusCode) {
        // Inflating with a null parent means the root layout parameters from the XML are not
        // applied, so addView gives the view default FrameLayout parameters.
        View view = LayoutInflater.from(statusLayoutManager.getContext()).inflate(resource, null);
        statusViews.put(statusCode, view);
        addView(view);
    }

    public StatusLayout(Context context) {
        super(context);
    }
}
