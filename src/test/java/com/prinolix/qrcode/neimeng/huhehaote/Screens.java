package com.prinolix.qrcode.neimeng.huhehaote;

import android.app.Dialog;
import android.widget.TextView;

import org.robolectric.shadows.ShadowDialog;

import java.util.function.BooleanSupplier;

/** Runs the main looper while a screen waits for the backend. */
public final class Screens {
    private Screens() {
    }

    public static void await(BooleanSupplier done) throws InterruptedException {
        if (!Launcher.runUntil(done, 10000)) {
            throw new AssertionError("the screen got no answer");
        }
    }

    /** A text of the latest dialog (view.AlertDialog's txt_title, txt_msg, btn_pos), or null. */
    public static String dialogText(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView view = dialog == null || !dialog.isShowing() ? null : dialog.findViewById(id);
        return view == null ? null : view.getText().toString();
    }
}
