package com.prinolix.qrcode.neimeng.huhehaote.parent;

import com.prinolix.qrcode.neimeng.huhehaote.R;

/**
 * A titled screen over a full-window background, for screens whose title bar is see-through.
 */
public class BackgroundTitleActivity extends NormalTitleActivity {

    @Override
    protected void beforeLayout() {
        super.beforeLayout();
        getWindow().setBackgroundDrawableResource(R.drawable.bg_background_title);
    }
}
