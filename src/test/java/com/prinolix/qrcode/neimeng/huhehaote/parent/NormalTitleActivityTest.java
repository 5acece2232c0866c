/*
 * Calls checkAllUpadate directly on a review screen, passing a reply list whose first entry is the
 * code. When the list has a message at index 1, the dialog shows that message. When the list holds
 * only the code, the dialog shows a generic failure text with the code in brackets. Neither reply
 * closes the screen.
 */
package com.prinolix.qrcode.neimeng.huhehaote.parent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.prinolix.qrcode.neimeng.huhehaote.R;
import com.prinolix.qrcode.neimeng.huhehaote.Screens;
import com.prinolix.qrcode.neimeng.huhehaote.activity.ActivityCareful;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class NormalTitleActivityTest {

    @Test
    public void checkAllUpadateShowsTheBackendsMessageOrElseTheCode() {
        NormalTitleActivity activity = Robolectric.buildActivity(ActivityCareful.class).setup().get();

        activity.checkAllUpadate("02", new ArrayList<>(Arrays.asList("02", "未查询到该卡片", "")));
        assertEquals("未查询到该卡片", Screens.dialogText(R.id.txt_msg));
        activity.checkAllUpadate("05", new ArrayList<>(Arrays.asList("05")));
        assertEquals("请求失败（返回码05）", Screens.dialogText(R.id.txt_msg));
        assertFalse(activity.isFinishing());
    }
}
