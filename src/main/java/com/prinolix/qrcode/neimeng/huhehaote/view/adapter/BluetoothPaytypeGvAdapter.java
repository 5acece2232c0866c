/*
 * Feeds a grid with the names of a list of recharge pay ways and marks one as chosen by its index.
 * The index starts at 0, so the first entry is chosen until setPaytypePosition moves it.
 * getPaytypeCode then reads the code of that entry.
 */
package com.prinolix.qrcode.neimeng.huhehaote.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.prinolix.qrcode.neimeng.huhehaote.R;
import com.prinolix.qrcode.neimeng.huhehaote.toolbean.PaytypeRechargeCardBean;

import java.util.List;

/**
 * The pay ways of a card recharge; the first is chosen until another is picked.
 */
public class BluetoothPaytypeGvAdapter extends BaseAdapter {
    private final Context context;
    private final List<PaytypeRechargeCardBean> paytypes;
    private int paytypePosition;

    public BluetoothPaytypeGvAdapter(Context context, List<PaytypeRechargeCardBean> paytypes) {
        this.context = context;
        this.paytypes = paytypes;
    }

    /**
     * Only stores the index; the grid shows the new choice once the caller refreshes it, for
     * instance with notifyDataSetChanged. The index must not be negative.
     */
    public void setPaytypePosition(int position) {
        paytypePosition = position;
    }

    /**
     * The code of the chosen pay way, empty when there is none.
     */
    public String getPaytypeCode() {
        // An index past the end gives an empty code. With two pay ways, index 1 gives the second
        // one's code and index 2 gives ""; an empty list always gives "".
        return paytypePosition < paytypes.size() ? paytypes.get(paytypePosition).getPayWayCode() : "";
    }

    @Override
    public int getCount() {
        return paytypes.size();
    }

    @Override
    public Object getItem(int position) {
        return paytypes.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_grid_choice, parent, false);
        }
        // The cast needs the root of item_grid_choice to be a TextView.
        TextView tv = (TextView) convertView;
        tv.setText(paytypes.get(position).getPayWayName());
        tv.setSelected(position == paytypePosition);
        return convertView;
    }
}
