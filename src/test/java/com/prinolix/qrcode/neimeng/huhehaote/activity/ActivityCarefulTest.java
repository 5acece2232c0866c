/*
 * Drives the card review screen through its form. submit fills the three fields, clicks submit and
 * returns the newest toast, so each field rule can be checked in turn. The first test follows a
 * good submission to the success dialog. The second follows a submission made with BackendServer
 * stopped to the failure dialog. Both tests end by pressing the dialog's positive button and
 * checking that the screen closes.
 */
package com.prinolix.qrcode.neimeng.huhehaote.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.EditText;

import com.prinolix.qrcode.neimeng.huhehaote.R;
import com.prinolix.qrcode.neimeng.huhehaote.Screens;
import com.prinolix.qrcode.neimeng.huhehaote.backend.BackendServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ActivityCarefulTest {
    private ActivityCareful activity;

    private String submit(String name, String idcard, String card) {
        ((EditText) activity.findViewById(R.id.et_name)).setText(name);
        ((EditText) activity.findViewById(R.id.et_idcard)).setText(idcard);
        ((EditText) activity.findViewById(R.id.et_oldcard)).setText(card);
        // The toast record is reset first, so a null return means this click raised no toast,
        // rather than an older toast being read back.
        ShadowToast.reset();
        activity.findViewById(R.id.btn_submit).performClick();
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void refusesBadEntriesAndSubmitsTheLast16DigitsOfTheCard() throws Exception {
        BackendServer.start();
        activity = Robolectric.buildActivity(ActivityCareful.class).setup().get();
        // Each call leaves one field wrong. The refused ID number differs from the accepted one
        // only in its last digit, so the check digit alone rejects it.
        assertEquals("请输入持卡人姓名", submit("", "150102195203151233", "3101000012345678"));
        assertEquals("请输入正确的身份证号", submit("王建国", "150102195203151234", "3101000012345678"));
        assertEquals("请输入卡号", submit("王建国", "150102195203151233", ""));
        // None of the refused entries leaves a progress indicator showing.
        assertFalse(activity.progressIsShow());

        // 19 digits: the backend knows the card by its last 16
        assertNull(submit("王建国", "150102195203151233", "0003101000012345678"));
        Screens.await(() -> "审核成功".equals(Screens.dialogText(R.id.txt_title)));
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_pos).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void showsTheFixedFailureDialogWhenTheBackendIsDown() throws Exception {
        // With the server stopped the request fails, and the screen answers with its own fixed
        // message rather than one from the backend.
        BackendServer.stop();
        activity = Robolectric.buildActivity(ActivityCareful.class).setup().get();
        submit("王建国", "150102195203151233", "3101000012345678");
        Screens.await(() -> "审核失败".equals(Screens.dialogText(R.id.txt_title)));
        assertEquals("请前往公交窗口或者致电IC卡中心电话0123-4567890，核实资料后重新提交！", Screens.dialogText(R.id.txt_msg));
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.btn_pos).performClick();
        assertTrue(activity.isFinishing());
    }
}
