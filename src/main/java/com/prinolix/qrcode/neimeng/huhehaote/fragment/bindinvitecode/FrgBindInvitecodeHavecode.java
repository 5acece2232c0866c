/*
 * Inflates the screen for a phone that has an invite code and writes the code passed in the
 * arguments into tv_invitecode.
 */
package com.prinolix.qrcode.neimeng.huhehaote.fragment.bindinvitecode;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.prinolix.qrcode.neimeng.huhehaote.R;

/**
 * Shows the invite code handed in under "CARDNO".
 */
public class FrgBindInvitecodeHavecode extends Fragment {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_bindinvitecode_havecode, container, false);
        TextView tv_invitecode = view.findViewById(R.id.tv_invitecode);
        // Without arguments the view keeps the layout's own text; a bundle lacking "CARDNO" passes
        // null to setText.
        if (getArguments() != null) {
            tv_invitecode.setText(getArguments().getString("CARDNO"));
        }
        return view;
    }
}
