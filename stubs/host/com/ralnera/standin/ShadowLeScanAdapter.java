/*
 * Stand-in for the air between the phone and the Bluetooth stand-ins: Robolectric's
 * BluetoothAdapter shadow, which also hands each LE scan the advertisements of the installed
 * GattStandIn devices, shortly after the scan starts and from another thread, as the stack does.
 * Registered in robolectric.properties.
 */
package com.ralnera.standin;

import android.bluetooth.BluetoothAdapter;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.util.UUID;

@Implements(BluetoothAdapter.class)
public class ShadowLeScanAdapter extends ShadowBluetoothAdapter {

    @Implementation
    @Override
    protected boolean startLeScan(UUID[] serviceUuids, BluetoothAdapter.LeScanCallback callback) {
        if (!super.startLeScan(serviceUuids, callback)) {
            return false;
        }
        Thread t = new Thread(() -> {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                return;
            }
            for (GattStandIn d : GattStandIn.ADVERTISING) {
                callback.onLeScan(d.device(), -60, d.scanRecord());
            }
        }, "le-scan");
        t.setDaemon(true);
        t.start();
        return true;
    }
}
