/*
 * Checks the main screen against BackendServer. It waits until the loaded params are stored in
 * sharePreferenceParam, then parses them back into LoadQrcodeParamBean to check the amounts and
 * pay ways. It then shows that the invite code button is refused with a toast before login, and
 * opens ActivityBindInvitecode once login has stored the phone number.
 */
package com.prinolix.qrcode.neimeng.huhehaote.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.prinolix.qrcode.neimeng.huhehaote.R;
import com.prinolix.qrcode.neimeng.huhehaote.Screens;
import com.prinolix.qrcode.neimeng.huhehaote.backend.BackendServer;
import com.prinolix.qrcode.neimeng.huhehaote.net.JsonComomUtils;
import com.prinolix.qrcode.neimeng.huhehaote.net.getbean.LoadQrcodeParamBean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ActivityMainTest {

    @Test
    public void loadsTheParamsSignsInAndOpensTheInviteCodeScreen() throws Exception {
        BackendServer.start();
        ActivityMain activity = Robolectric.buildActivity(ActivityMain.class).setup().get();
        // The params arrive after setup returns, so the test waits until the stored string is
        // non-empty before parsing it.
        Screens.await(() -> !activity.sharePreferenceParam.getParamInfos().isEmpty());
        LoadQrcodeParamBean params = (LoadQrcodeParamBean) JsonComomUtils.parseAllInfo(
                activity.sharePreferenceParam.getParamInfos(), new LoadQrcodeParamBean());
        // These match what AppServices.loadParam sends: four amounts joined by '&', and a first
        // pay way of type prepay.
        assertEquals("1000&2000&5000&10000", params.getCityQrParamConfig().getCardAmount());
        assertEquals("prepay", params.getCityQrParamConfig().getPayWay().get(0).getPayWayType());

        activity.findViewById(R.id.btn_invitecode).performClick();
        assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
        ((EditText) activity.findViewById(R.id.et_phone)).setText("13912345678");
        activity.findViewById(R.id.btn_login).performClick();
        assertEquals("13912345678", activity.sharePreferenceLogin.getLoginPhone());
        activity.findViewById(R.id.btn_invitecode).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivityBindInvitecode.class.getName(), next.getComponent().getClassName());
    }
}
