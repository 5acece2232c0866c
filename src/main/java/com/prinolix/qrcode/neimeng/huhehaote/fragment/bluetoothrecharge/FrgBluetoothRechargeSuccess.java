/*
 * Shows the outcome of a card recharge. onCreateView only inflates the layout, then onViewCreated
 * fills three lines from the arguments through format strings and wires the finish button to close
 * the hosting activity.
 */
package com.prinolix.qrcode.neimeng.huhehaote.fragment.bluetoothrecharge;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.prinolix.qrcode.neimeng.huhehaote.R;

/**
 * A recharge written to the card: its arguments give the card number ("cardNo"), the amount
 * ("money") and the new balance ("sum"), both in yuan.
 */
public class FrgBluetoothRechargeSuccess extends Fragment {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_bluetooth_recharge_success, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // An empty Bundle stands in when none was given, so each line falls back to its "" default
        // instead of failing on a null bundle.
        Bundle b = getArguments() == null ? new Bundle() : getArguments();
        ((TextView) view.findViewById(R.id.tv_success_cardno)).setText(getString(R.string.bluetooth_success_cardno, b.getString("cardNo", "")));
        ((TextView) view.findViewById(R.id.tv_success_money)).setText(getString(R.string.bluetooth_success_money, b.getString("money", "")));
        ((TextView) view.findViewById(R.id.tv_success_sum)).setText(getString(R.string.bluetooth_success_sum, b.getString("sum", "")));
        view.findViewById(R.id.btn_success_finish).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes the whole hosting activity, not only this fragment.
                getActivity().finish();
            }
        });
    }
}
