/*
 * Checks that the invite code screen shows the code the backend holds for the logged-in phone and
 * falls back to the no-code fragment otherwise. open stores the phone as the login phone before
 * the activity is built and then waits up to ten seconds for a fragment to fill the content frame,
 * which it returns.
 */
package com.prinolix.qrcode.neimeng.huhehaote.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.support.v4.app.Fragment;
import android.widget.TextView;

import com.prinolix.qrcode.neimeng.huhehaote.R;
import com.prinolix.qrcode.neimeng.huhehaote.Screens;
import com.prinolix.qrcode.neimeng.huhehaote.backend.BackendServer;
import com.prinolix.qrcode.neimeng.huhehaote.bigtools.SharePreferenceLogin;
import com.prinolix.qrcode.neimeng.huhehaote.fragment.bindinvitecode.FrgBindInvitecodeNotcode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ActivityBindInvitecodeTest {

    private Fragment open(String phone) throws Exception {
        new SharePreferenceLogin(RuntimeEnvironment.getApplication()).setLoginPhone(phone);
        ActivityBindInvitecode activity = Robolectric.buildActivity(ActivityBindInvitecode.class).setup().get();
        Screens.await(() -> activity.getSupportFragmentManager().findFragmentById(R.id.fl_bindinvitecode_content) != null);
        return activity.getSupportFragmentManager().findFragmentById(R.id.fl_bindinvitecode_content);
    }

    @Test
    public void showsTheCodeTheBackendHoldsForThePhoneElseTheNoCodeView() throws Exception {
        BackendServer.start();
        TextView code = open("13912345678").getView().findViewById(R.id.tv_invitecode);
        assertNotNull(code);
        assertEquals("K7M2Q9", code.getText().toString());

        // A second activity is built for a phone the backend holds no code for, so its frame holds
        // the no-code fragment with its notice text.
        Fragment none = open("13700000000");
        assertEquals(FrgBindInvitecodeNotcode.class, none.getClass());
        assertEquals("您暂未受邀，暂无邀请码",
                ((TextView) none.getView().findViewById(R.id.tv_notcode)).getText().toString());
    }
}
