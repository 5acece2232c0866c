/*
 * Wraps an Android Dialog around the view_alertdialog layout and sets it up through chained calls
 * that each return the same object. builder() must run before any other method, because it
 * inflates the layout, finds the title, message and button views, and creates the Dialog that
 * setCancelable, show and dissmiss act on. A setter called first fails on a null field. Each
 * button wraps the caller's listener so that the dialog closes after the listener runs.
 */
package com.prinolix.qrcode.neimeng.huhehaote.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.prinolix.qrcode.neimeng.huhehaote.R;

/**
 * The app's message dialog: new AlertDialog(context).builder(), then the title, message and
 * buttons, then show(). A button runs its listener and then closes the dialog.
 */
public class AlertDialog {
    private final Context context;
    private Dialog dialog;
    private TextView txt_title;
    private TextView txt_msg;
    private Button btn_neg;
    private Button btn_pos;

    public AlertDialog(Context context) {
        this.context = context;
    }

    public AlertDialog builder() {
        View view = LayoutInflater.from(context).inflate(R.layout.view_alertdialog, null);
        txt_title = view.findViewById(R.id.txt_title);
        txt_msg = view.findViewById(R.id.txt_msg);
        btn_neg = view.findViewById(R.id.btn_neg);
        btn_pos = view.findViewById(R.id.btn_pos);
        dialog = new Dialog(context);
        // Android only accepts the no-title feature before setContentView; the layout brings its
        // own title view instead.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(view);
        Window window = dialog.getWindow();
        if (window != null) {
            // A transparent window background lets only the layout's own drawing show. getWindow
            // can return null, so the call is guarded.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        return this;
    }

    public AlertDialog setTitle(String title) {
        txt_title.setText(title);
        txt_title.setVisibility(View.VISIBLE);
        return this;
    }

    public AlertDialog setMsg(String msg) {
        txt_msg.setText(msg);
        return this;
    }

    public AlertDialog setCancelable(boolean cancel) {
        dialog.setCancelable(cancel);
        return this;
    }

    public AlertDialog setPositiveButton(String text, View.OnClickListener listener) {
        setButton(btn_pos, text, listener);
        return this;
    }

    public AlertDialog setNegativeButton(String text, View.OnClickListener listener) {
        setButton(btn_neg, text, listener);
        return this;
    }

    /**
     * A null listener is allowed, and the click then only closes the dialog. Setting the same
     * button again replaces its text and its listener.
     */
    private void setButton(Button button, String text, final View.OnClickListener listener) {
        button.setText(text);
        button.setVisibility(View.VISIBLE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onClick(v);
                }
                dissmiss();
            }
        });
    }

    public void show() {
        dialog.show();
    }

    public void dissmiss() {
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
