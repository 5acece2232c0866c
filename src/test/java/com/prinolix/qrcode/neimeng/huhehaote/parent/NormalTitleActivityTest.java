package com.prinolix.qrcode.neimeng.huhehaote.parent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import com.prinolix.qrcode.neimeng.huhehaote.R;
import com.prinolix.qrcode.neimeng.huhehaote.Screens;
import com.prinolix.qrcode.neimeng.huhehaote.activity.ActivityCareful;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class NormalTitleActivityTest {

    @Test
    public void checkAllUpadateSignsOutOnALapsedLoginElseShowsTheBackendsMessage() {
        NormalTitleActivity activity = Robolectric.buildActivity(ActivityCareful.class).setup().get();
        activity.sharePreferenceLogin.setLoginPhone("13912345678");

        activity.checkAllUpadate("02", new ArrayList<>(Arrays.asList("02", "未查询到该卡片", "")));
        assertEquals("未查询到该卡片", Screens.dialogText(R.id.txt_msg));
        activity.checkAllUpadate("05", new ArrayList<>(Arrays.asList("05")));
        assertEquals("请求失败（返回码05）", Screens.dialogText(R.id.txt_msg));
        assertEquals("13912345678", activity.sharePreferenceLogin.getLoginPhone());
        assertFalse(activity.isFinishing());

        activity.checkAllUpadate("98", new ArrayList<>(Arrays.asList("98", "", "")));
        assertEquals("", activity.sharePreferenceLogin.getLoginPhone());
        assertEquals("登录已失效，请重新登录", Screens.dialogText(R.id.txt_msg));
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.btn_pos).performClick();
        assertTrue(activity.isFinishing());
        assertFalse(dialog.isShowing());
    }
}
