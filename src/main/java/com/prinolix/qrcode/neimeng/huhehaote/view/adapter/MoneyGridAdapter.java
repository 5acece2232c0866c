package com.prinolix.qrcode.neimeng.huhehaote.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.prinolix.qrcode.neimeng.huhehaote.R;
import com.prinolix.qrcode.neimeng.huhehaote.net.getbean.LoadQrcodeParamBean;

import java.math.BigDecimal;

/**
 * The recharge amounts, in yuan: the local ones (R.array.paypurse_money_select), or the server's
 * cardAmount items, which are in hundredths. The grid marks the amount picked (single choice).
 */
public class MoneyGridAdapter extends BaseAdapter {
    private final Context context;
    private final String[] yuan;

    /**
     * The local amounts; used when the params carry no cardAmount.
     */
    public MoneyGridAdapter(Context context, LoadQrcodeParamBean loadQrcodeParamBean) {
        this.context = context;
        this.yuan = context.getResources().getStringArray(R.array.paypurse_money_select);
    }

    /**
     * The server's amounts in hundredths, e.g. "5000" shows as 50元.
     */
    public MoneyGridAdapter(Context context, String[] hundredths) {
        this.context = context;
        this.yuan = new String[hundredths.length];
        for (int i = 0; i < hundredths.length; i++) {
            yuan[i] = new BigDecimal(hundredths[i]).movePointLeft(2).stripTrailingZeros().toPlainString();
        }
    }

    @Override
    public int getCount() {
        return yuan.length;
    }

    @Override
    public Object getItem(int position) {
        return yuan[position];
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
        ((TextView) convertView).setText(context.getString(R.string.money_yuan, yuan[position]));
        // the grid's choice shows the pick; a view reused for another amount is not picked
        convertView.setSelected(false);
        return convertView;
    }
}
