/*
 * Runs the card SDK's three transports against devices installed in the test: a Bluetooth card
 * found by scanning, a Bluetooth box that also keeps an operator record, and an NFC card. Each
 * test reads the card through MpsCard into CardInfo, recharges it, and then checks the balance and
 * trade counter. setUp calls GattStandIn.uninstallAll and enables the adapter, so that each test
 * sees only the devices it installs.
 */
package com.ralnera.mpscard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import com.ralnera.standin.BleCardStandIn;
import com.ralnera.standin.BoxStandIn;
import com.ralnera.standin.GattStandIn;
import com.ralnera.standin.NfcCardStandIn;
import com.ralnera.standin.TransitCard;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CardSdkTest {
    private Activity activity;
    private final TransitCard card = TransitCard.sample();

    @Before
    public void setUp() {
        GattStandIn.uninstallAll();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void bluetoothCardIsFoundByNameReadAndRecharged() throws Exception {
        BleCardStandIn.install("MPS-0001", "C0:FF:EE:00:00:01", card);
        BoxStandIn.install("BOX-01", "C0:FF:EE:00:00:02", card);
        BleExchange ble = new BleExchange(activity);
        assertTrue(ble.initialize());
        List<String> found = new ArrayList<>();
        // The box is installed too, yet only the card may be reported, so these prefixes must pass
        // MPS-0001 and drop BOX-01.
        ble.startScanBleDevice(Arrays.asList("MPS", "MPSPLUS", "Doper"), (name, address) -> found.add(name + "@" + address));
        // The loop sleeps 20 ms and idles the main looper, up to 50 times, until the first result
        // arrives. The further 100 ms and idle give a duplicate or a second device the chance to
        // appear before the list is compared exactly.
        for (int i = 0; i < 50 && found.isEmpty(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        ble.stopScanBLeDevice();
        assertEquals(Arrays.asList("MPS-0001@C0:FF:EE:00:00:01"), found);

        assertTrue(ble.connect("C0:FF:EE:00:00:01"));
        CardInfo info = new CardInfo();
        assertEquals(0, MpsCard.IcBleReadPub(ble, info));
        assertEquals("3101201600000001", info.getCardid());
        assertEquals(2000, info.getCardmoney());
        assertEquals("13900000001", info.getMobileno());
        assertEquals(5, info.getOnlinetradeno());
        assertEquals(12, info.getOfflinetradeno());

        // Recharging 5000 on a balance of 2000 gives 7000 and moves the online trade number from 5
        // to 6. The port 37775 comes back as the trade terminal, padded to 12 digits.
        assertEquals(0, MpsCard.IcBleRechargePub(ble, 5000, info.getCardid(), info.getOnlinetradeno(), "203.0.113.20", 37775));
        assertEquals(0, MpsCard.IcBleReadPub(ble, info));
        assertEquals(7000, info.getCardmoney());
        assertEquals(6, info.getOnlinetradeno());
        assertEquals(5000, info.getTrademoney());
        assertEquals("02", info.getTradetype());
        assertEquals("000000037775", info.getTradeterm());
        ble.disconnect();
    }

    @Test
    public void boxReadsTheCardAndKeepsTheOperator() {
        BoxStandIn.install("BOX-01", "C0:FF:EE:00:00:02", card);
        BoxExchange box = new BoxExchange(activity);
        assertTrue(box.initialize());
        assertTrue(box.connect("C0:FF:EE:00:00:02"));
        assertEquals(0, MpsCard.IcLoginBox(box, "898150100000001", "00000001", "S1"));
        CardInfo info = new CardInfo();
        assertEquals(0, MpsCard.IcBoxRead(box, info));
        assertEquals("3101201600000001", info.getCardid());
        assertEquals(2000, info.getCardmoney());

        assertEquals(0, MpsCard.IcBoxWriteOper(box, "OPER01", "20240501083000"));
        BoxOper oper = new BoxOper();
        assertEquals(0, MpsCard.IcBoxReadOper(box, oper));
        assertEquals("OPER01", oper.getOper());
        assertEquals("20240501083000", oper.getOpertime());

        // Recharging 100 through the box raises the card's balance from 2000 to 2100, which is
        // checked on the TransitCard itself rather than by reading it back.
        assertEquals(0, MpsCard.IcBoxRecharge(box, 100, info.getCardid(), 5, "", 1));
        assertEquals(2100, card.balance);
    }

    @Test
    public void nfcCardIsReadAndRechargedAndAStaleTradeNumberIsRefused() throws Exception {
        NfcExchange nfc = new NfcExchange(NfcCardStandIn.near(card), activity);
        CardInfo info = new CardInfo();
        assertEquals(0, MpsCard.IcNfcRead(nfc, info));
        assertEquals("13900000001", info.getMobileno());
        assertEquals(0, MpsCard.IcNfcRecharge(nfc, 5000, info.getCardid(), info.getOnlinetradeno(), "", 1));

        // the same trade number again: the card has moved on, nothing is loaded
        int code = MpsCard.IcNfcRecharge(nfc, 5000, info.getCardid(), info.getOnlinetradeno(), "", 1);
        // IcErrorMessage turns the returned code into its text, here the trade number mismatch.
        assertEquals("交易序号不符", MpsCard.IcErrorMessage(code));
        // The balance is still 7000 after the refused recharge, so it loaded nothing.
        assertEquals(0, MpsCard.IcNfcRead(nfc, info));
        assertEquals(7000, info.getCardmoney());
    }
}
