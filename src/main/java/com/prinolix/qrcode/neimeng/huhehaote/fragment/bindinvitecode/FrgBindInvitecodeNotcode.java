/*
 * Inflates a fixed layout for a phone with no invite code; it reads no arguments and has no
 * behaviour of its own.
 */
package com.prinolix.qrcode.neimeng.huhehaote.fragment.bindinvitecode;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.prinolix.qrcode.neimeng.huhehaote.R;

/**
 * Shown to a phone that has not been invited.
 */
public class FrgBindInvitecodeNotcode extends Fragment {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_bindinvitecode_notcode, container, false);
    }
}
