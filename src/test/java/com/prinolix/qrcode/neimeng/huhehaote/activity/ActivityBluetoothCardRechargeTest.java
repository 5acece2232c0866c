/*
 * Runs the Bluetooth card recharge screen against the backend and the card devices: reading a
 * card, searching for others, placing an order, paying it and writing it to the card. Each test
 * reaches the screen as a user would, logging in on the main activity and pressing the recharge
 * button. The controller is kept so the activity can go through pause, stop, restart and resume.
 * Amounts are in hundredths of a yuan: a balance of 2000 shows as 20.0 元 and the 50元 choice makes
 * an order of 5000.
 */
package com.prinolix.qrcode.neimeng.huhehaote.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.location.LocationManager;
import android.os.SystemClock;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.prinolix.qrcode.neimeng.huhehaote.Launcher;
import com.prinolix.qrcode.neimeng.huhehaote.R;
import com.prinolix.qrcode.neimeng.huhehaote.Screens;
import com.prinolix.qrcode.neimeng.huhehaote.backend.BackendServer;
import com.prinolix.qrcode.neimeng.huhehaote.backend.PayServices;
import com.prinolix.qrcode.neimeng.huhehaote.fragment.bluetoothrecharge.FrgBluetoothRechargeSuccess;
import com.ralnera.standin.BleCardStandIn;
import com.ralnera.standin.CardServer;
import com.ralnera.standin.GattStandIn;
import com.ralnera.standin.TransitCard;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ActivityBluetoothCardRechargeTest {
    private CardServer cardServer;
    private TransitCard card;
    /**
     * Kept from start so that paid can drive the activity's lifecycle as a return from another
     * screen would.
     */
    private ActivityController<ActivityBluetoothCardRecharge> controller;
    private ActivityBluetoothCardRecharge activity;

    @Before
    public void host() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Only what this screen needs is set up here: fine location, Bluetooth and GPS;
        // bluetoothOffClosesTheScreen turns Bluetooth off again afterwards.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        BackendServer.start();
        card = BleCardStandIn.install().card;
        cardServer = CardServer.install().addCard(card, "MPS-0001");
    }

    @After
    public void takeAway() {
        // Every GATT device is removed and the card server stopped, so cards added in one test are
        // gone in the next.
        GattStandIn.uninstallAll();
        cardServer.stop();
    }

    /** From the start screen: params loaded, signed in, the recharge button; waits for the card read. */
    private void open() throws Exception {
        start();
        // The card number text appears only after the card has been read, so this waits up to 15 s
        // for it.
        awaitText(R.id.tv_no, "NO. " + card.id);
    }

    private void start() throws Exception {
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        // Logging in needs the parameters from the backend first, so this waits until the stored
        // parameter list is no longer empty.
        Screens.await(() -> !main.sharePreferenceParam.getParamInfos().isEmpty());
        ((EditText) main.findViewById(R.id.et_phone)).setText("13912345678");
        main.findViewById(R.id.btn_login).performClick();
        main.findViewById(R.id.btn_bluetooth_recharge).performClick();
        controller = Robolectric.buildActivity(ActivityBluetoothCardRecharge.class, shadowOf(main).getNextStartedActivity()).setup();
        activity = controller.get();
    }

    private void awaitText(int id, String text) throws Exception {
        // Polls the view's text for up to 15 s; the expected text is the assertion message, so a
        // timeout shows what was awaited.
        assertTrue(text, Launcher.runUntil(() -> {
            TextView v = activity.findViewById(id);
            return v != null && text.equals(v.getText().toString());
        }, 15000));
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Presses search during the automatic scan's time: the list shows once its own ten seconds are out. */
    private ListView search() throws Exception {
        // The press comes while the automatic scan is running, and the list appears in the latest
        // dialog only when that scan's ten seconds end, so at least 10000 ms of app time must pass
        // between the press and the list.
        long pressed = SystemClock.uptimeMillis();
        activity.findViewById(R.id.btn_search_bluetooth).performClick();
        assertTrue(Launcher.runUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.lv_ble) != null, 15000));
        assertTrue(SystemClock.uptimeMillis() - pressed >= 10000);
        return ShadowDialog.getLatestDialog().findViewById(R.id.lv_ble);
    }

    /** Pays the order as the test's own payment and comes back to the screen. */
    private void paid(PayServices.Order order) {
        // The order is marked paid at the backend before the return, so whatever the screen checks
        // after it resumes sees success.
        order.status = "success";
        controller.pause().stop().restart().resume(); // back from the payment
    }

    private void pick(int gridId, int position) {
        GridView grid = activity.findViewById(gridId);
        // Builds a fresh item view for the click and passes the position as both position and id.
        grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
    }

    /** Picks 50元 and the pay way, confirms; returns the order the backend made. */
    private PayServices.Order confirm(int payway) throws Exception {
        // Position 2 of the amount grid is 50元, as the first test checks; the payway position
        // chooses the method.
        pick(R.id.gvmoney, 2);
        pick(R.id.gv_paytype, payway);
        activity.findViewById(R.id.btn_submit).performClick();
        // The confirmation dialog's message must contain the card's phone, and its positive button
        // places the order.
        assertTrue(Screens.dialogText(R.id.txt_msg).contains(card.phone));
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_pos).performClick();
        // Waits until the activity holds an order number and its progress has closed, then looks
        // the order up by that number in the backend's order map.
        assertTrue(Launcher.runUntil(() -> !activity.merchantOderNo.isEmpty() && !activity.progressIsShow(), 10000));
        return PayServices.ORDERS.get(activity.merchantOderNo);
    }

    @Test
    public void readsTheCardAndShowsTheAmountsAndPrepayPayWays() throws Exception {
        open();
        assertEquals("20.0 元", text(R.id.tv_money));
        assertEquals("手机号：13900000001", text(R.id.tv_phone));
        GridView money = activity.findViewById(R.id.gvmoney);
        assertEquals(4, money.getAdapter().getCount());
        assertEquals("50元", ((TextView) money.getAdapter().getView(2, null, money)).getText().toString());
        GridView payways = activity.findViewById(R.id.gv_paytype);
        assertEquals(3, payways.getAdapter().getCount());
        assertEquals("支付宝支付", ((TextView) payways.getAdapter().getView(2, null, payways)).getText().toString());
    }

    @Test
    public void searchListsTheCardsAndReadsThePickedOne() throws Exception {
        // This card has a balance of 12345, shown as 123.45 元 once it has been picked and read.
        TransitCard other = new TransitCard("3101201600000002", 12345, "13900000002", 1, 1);
        cardServer.addCard(BleCardStandIn.install("MPSPLUS-0002", "C0:FF:EE:00:00:02", other).card, "MPSPLUS-0002");
        cardServer.addCard(BleCardStandIn.install("Doper-0003", "C0:FF:EE:00:00:03", new TransitCard("3101201600000003", 100, "13900000003", 1, 1)).card, "Doper-0003");
        open();
        ListView lv = search();
        assertEquals(3, lv.getAdapter().getCount());

        // a card whose link fails: the reading progress goes
        shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("C0:FF:EE:00:00:03")).setGattConnectionInterceptor(
                g -> shadowOf(g).getGattCallback().onConnectionStateChange(g, 133, BluetoothProfile.STATE_DISCONNECTED));
        // The third device's GATT connection fails with status 133 and state disconnected; picking
        // it shows the reading progress, which must then close by itself.
        lv.performItemClick(null, 2, 2);
        assertTrue(activity.progressIsShow());
        assertTrue(Launcher.runUntil(() -> !activity.progressIsShow(), 10000));

        lv = search();
        assertEquals("MPSPLUS-0002", lv.getAdapter().getItem(1));
        lv.performItemClick(null, 1, 1);
        awaitText(R.id.tv_no, "NO. " + other.id);
        assertEquals("123.45 元", text(R.id.tv_money));
    }

    @Test
    public void confirmPlacesAnOrderThatStaysUnpaid() throws Exception {
        open();
        // Logs are cleared so that only this order's failure message can satisfy the wait below.
        ShadowLog.clear();
        PayServices.Order order = confirm(2); // Alipay answers, then the order is queried
        assertEquals(card.id, order.cardNo);
        assertEquals(5000, order.amount);
        assertTrue(Launcher.runUntil(() -> ShadowLog.getLogsForTag("YC").stream().anyMatch(l -> "支付失败".equals(l.msg)), 10000));
        // Without payment the order stays unpaid and the card balance stays at 2000.
        assertEquals("unpaid", order.status);
        assertEquals(2000, card.balance);
    }

    @Test
    public void aPaidOrderIsWrittenToTheCardConfirmedAndShown() throws Exception {
        TransitCard other = new TransitCard("3101201600000002", 12345, "13900000002", 1, 1);
        cardServer.addCard(BleCardStandIn.install("MPSPLUS-0002", "C0:FF:EE:00:00:02", other).card, "MPSPLUS-0002");
        open();
        // a search closed with no card picked leaves the card that was read
        search();
        // Closing the search dialog keeps the first card, so the order is made for it and the
        // other card's 12345 is untouched.
        ShadowDialog.getLatestDialog().findViewById(R.id.iv_close).performClick();
        PayServices.Order order = confirm(0); // WeChat
        paid(order);
        assertTrue(Launcher.runUntil(() -> "SUCCESS".equals(order.writeResult)
                && activity.getSupportFragmentManager().findFragmentById(R.id.fl_content) instanceof FrgBluetoothRechargeSuccess, 15000));
        // 2000 on the card plus the 5000 written.
        assertEquals(7000, card.balance);
        awaitText(R.id.tv_success_sum, "卡内余额：70.0元");
        assertEquals("卡号：" + card.id, text(R.id.tv_success_cardno));
        assertEquals("充值金额：50.0元", text(R.id.tv_success_money));
        assertEquals(12345, other.balance);
    }

    @Test
    public void aWriteThatCannotBeReadBackIsReportedAsFailed() throws Exception {
        // The card is installed again under the same name and address as a subclass whose process
        // changes its answers only after the balance passes 2000, so the recharge write goes
        // through and reading the card afterwards fails.
        card = BleCardStandIn.install("MPS-0001", "C0:FF:EE:00:00:01", new TransitCard(card.id, 2000, card.phone, 5, 12) {
            @Override
            public synchronized byte[] process(byte[] apdu) {
                // once loaded, the card no longer gives its number
                return balance > 2000 && apdu[1] == (byte) 0xB0 ? new byte[]{0x6A, (byte) 0x82} : super.process(apdu);
            }
        }).card;
        cardServer.addCard(card, "MPS-0001");
        open();
        PayServices.Order order = confirm(0);
        paid(order);
        assertTrue(Launcher.runUntil(() -> "FAILURE".equals(order.writeResult), 15000));
        // The money is on the card, yet the order's write result is FAILURE and the progress has
        // closed.
        assertEquals(7000, card.balance);
        assertFalse(activity.progressIsShow());
    }

    @Test
    public void bluetoothOffClosesTheScreen() throws Exception {
        // Bluetooth is off before the screen starts, so on creation it shows the toast and
        // finishes.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        start();
        assertTrue(activity.isFinishing());
        assertEquals("请先打开蓝牙", ShadowToast.getTextOfLatestToast());
    }
}
