/*
 * Stand-in for a Bluetooth LE peripheral (base of the Bluetooth card and the reader box), over
 * Robolectric's Bluetooth shadows: it advertises its name to every LE scan (see
 * ShadowLeScanAdapter), accepts a GATT connection with one service holding a characteristic the
 * phone writes and one it notifies on, and handles each write on its own thread (its radio), as
 * a device answers from outside the phone's threads.
 */
package com.ralnera.standin;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class GattStandIn {
    static final List<GattStandIn> ADVERTISING = new CopyOnWriteArrayList<>();

    public final String name;
    public final String address;
    private final String serviceUuid, writeUuid, notifyUuid;
    private final ExecutorService radio = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "radio");
        t.setDaemon(true);
        return t;
    });
    private BluetoothGatt gatt;
    private BluetoothGattCallback phone;
    private BluetoothGattCharacteristic notifyChar;

    protected GattStandIn(String name, String address, String serviceUuid, String writeUuid, String notifyUuid) {
        this.name = name;
        this.address = address;
        this.serviceUuid = serviceUuid;
        this.writeUuid = writeUuid;
        this.notifyUuid = notifyUuid;
    }

    /** Starts advertising, in place of any stand-in at the same address. */
    protected void advertise() {
        ADVERTISING.removeIf(d -> d.address.equals(address));
        ADVERTISING.add(this);
        device();
    }

    public static void uninstallAll() {
        ADVERTISING.clear();
    }

    /** The phone's view of this device, with its name and the GATT connection it accepts. */
    BluetoothDevice device() {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        ShadowBluetoothDevice shadow = Shadow.extract(device);
        shadow.setName(name);
        shadow.setGattConnectionInterceptor(this::accept);
        return device;
    }

    /** The advertising record: flags and the complete local name. */
    byte[] scanRecord() {
        byte[] n = name.getBytes(StandardCharsets.UTF_8);
        byte[] record = new byte[5 + n.length];
        record[0] = 2;
        record[1] = 0x01;
        record[2] = 0x06;
        record[3] = (byte) (n.length + 1);
        record[4] = 0x09;
        System.arraycopy(n, 0, record, 5, n.length);
        return record;
    }

    private void accept(BluetoothGatt newGatt) {
        ShadowBluetoothGatt shadow = Shadow.extract(newGatt);
        BluetoothGattService service = new BluetoothGattService(UUID.fromString(serviceUuid),
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic writeChar = new BluetoothGattCharacteristic(UUID.fromString(writeUuid),
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_READ,
                BluetoothGattCharacteristic.PERMISSION_WRITE | BluetoothGattCharacteristic.PERMISSION_READ);
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(UUID.fromString(notifyUuid),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        service.addCharacteristic(writeChar);
        service.addCharacteristic(notify);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(notify);
        final BluetoothGattCallback app = shadow.getGattCallback();
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int state) {
                app.onConnectionStateChange(g, status, state);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                app.onCharacteristicRead(g, c, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                final byte[] value = c.getValue().clone();
                app.onCharacteristicWrite(g, c, status);
                if (c.getUuid().equals(writeChar.getUuid())) {
                    radio.execute(() -> received(value));
                }
            }
        });
        synchronized (this) {
            gatt = newGatt;
            phone = app;
            notifyChar = notify;
        }
        radio.execute(() -> {
            try {
                Thread.sleep(100);    // the link takes a moment: the phone has its gatt by then
            } catch (InterruptedException e) {
                return;
            }
            shadow.notifyConnection(address);
        });
    }

    /** Sends value to the phone as a notification. */
    protected synchronized void notifyPhone(byte[] value) {
        notifyChar.setValue(value);
        phone.onCharacteristicChanged(gatt, notifyChar);
    }

    /** One write of the phone, on the radio thread. */
    protected abstract void received(byte[] value);
}
