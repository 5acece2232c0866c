/*
 * Wraps one Bluetooth adapter and at most one GATT connection. initialize() must succeed before
 * connect, which closes any earlier connection and opens a new one. Its callback object turns GATT
 * events into calls on four optional listeners: connection, disconnection, discovered services,
 * and characteristic reads and writes. Services are discovered as soon as the link is up, so the
 * service listener is the first point where getService and the characteristic methods can be used.
 * The listeners run on the thread that delivers GATT callbacks, which is not necessarily the main
 * thread.
 */
package com.ralnera.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import com.ralnera.util.AppUtil;

import java.util.List;
import java.util.UUID;

/**
 * 封装 BluetoothAdapter 与 BluetoothGatt，把 GATT 回调转给连接、发现服务、特征值、断开四个监听。
 * 通知（onCharacteristicChanged）与读取一样交给 CharacteristicListener.onCharacteristicRead。
 */
public class BleHelper {
    /**
     * The standard Client Characteristic Configuration descriptor (0x2902); writing it tells the
     * remote device to send notifications.
     */
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public interface ConnectListener {
        void onConnect(BluetoothGatt gatt);
    }

    public interface DisconnectListener {
        void onDisconnect(BluetoothGatt gatt);
    }

    public interface ServiceDiscoverListener {
        void onServiceDiscover(BluetoothGatt gatt);
    }

    public interface CharacteristicListener {
        void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status);

        void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic);
    }

    private final Context mContext;
    private BluetoothAdapter mAdapter;
    private BluetoothGatt mGatt;
    private ConnectListener mConnectListener;
    private DisconnectListener mDisconnectListener;
    private ServiceDiscoverListener mServiceDiscoverListener;
    /**
     * Each slot holds one listener. A setter replaces the earlier listener, and null turns those
     * events off.
     */
    private CharacteristicListener mCharacteristicListener;

    public BleHelper(Context context) {
        mContext = context;
    }

    public void setConnectListener(ConnectListener l) {
        mConnectListener = l;
    }

    public void setDisconnectListener(DisconnectListener l) {
        mDisconnectListener = l;
    }

    public void setServiceDiscoverListener(ServiceDiscoverListener l) {
        mServiceDiscoverListener = l;
    }

    public void setCharacteristicListener(CharacteristicListener l) {
        mCharacteristicListener = l;
    }

    /**
     * False when the phone has no Bluetooth adapter.
     */
    public boolean initialize() {
        // The adapter is looked up once and kept; later calls only report whether one was found.
        if (mAdapter == null) {
            BluetoothManager manager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
            mAdapter = manager == null ? null : manager.getAdapter();
        }
        return mAdapter != null;
    }

    public BluetoothAdapter getBluetoothAdapter() {
        return mAdapter;
    }

    /**
     * Starts a GATT connection to address (an earlier one is closed first); the listeners then
     * hear of the connection and of the services, which are discovered at once.
     */
    public boolean connect(String address) {
        if (mAdapter == null || address == null) {
            return false;
        }
        // Closing first keeps a single live connection, so callbacks from an older device no
        // longer reach the listeners.
        close();
        BluetoothDevice device = mAdapter.getRemoteDevice(address);
        // autoConnect false asks for a direct connection now. A true result means the request
        // started, not that the device is connected.
        mGatt = device.connectGatt(mContext, false, mGattCallback);
        return mGatt != null;
    }

    /**
     * Leaves mGatt in place so the disconnect callback still arrives; close() then releases it.
     */
    public void disconnect() {
        if (mGatt != null) {
            mGatt.disconnect();
        }
    }

    public void close() {
        if (mGatt != null) {
            mGatt.close();
            mGatt = null;
        }
    }

    public List<BluetoothGattService> getSupportedGattServices() {
        // Null before connect or after close. The list stays empty until discovery has finished.
        return mGatt == null ? null : mGatt.getServices();
    }

    public BluetoothGattService getService(String uuid) {
        return mGatt == null ? null : mGatt.getService(UUID.fromString(uuid));
    }

    /**
     * Turns notifications on or off for the characteristic, here and in its client
     * configuration descriptor when it has one.
     */
    public boolean setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
        if (mGatt == null) {
            return false;
        }
        // The returned value covers only the local registration. The descriptor write below
        // finishes later, and its result is not reported.
        boolean ret = mGatt.setCharacteristicNotification(characteristic, enabled);
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CONFIG);
        if (descriptor != null) {
            descriptor.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                    : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            mGatt.writeDescriptor(descriptor);
        }
        return ret;
    }

    public boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        return mGatt != null && mGatt.writeCharacteristic(characteristic);
    }

    public boolean readCharacteristic(BluetoothGattCharacteristic characteristic) {
        return mGatt != null && mGatt.readCharacteristic(characteristic);
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            AppUtil.log("onConnectionStateChange status=" + status + " state=" + newState);
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                if (mConnectListener != null) mConnectListener.onConnect(gatt);
                // The connect listener hears of the link before discovery is requested, so no
                // services are known to it yet.
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // Android also reports a failed connection attempt as the disconnected state, so
                // this path covers that case too.
                if (mDisconnectListener != null) mDisconnectListener.onDisconnect(gatt);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // A failed discovery calls no listener.
            if (status == BluetoothGatt.GATT_SUCCESS && mServiceDiscoverListener != null) {
                mServiceDiscoverListener.onServiceDiscover(gatt);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Failed reads are dropped, so the listener only ever sees GATT_SUCCESS as the status.
            if (status == BluetoothGatt.GATT_SUCCESS && mCharacteristicListener != null) {
                mCharacteristicListener.onCharacteristicRead(gatt, characteristic, status);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            if (mCharacteristicListener != null) {
                // A notification arrives as a successful read of the characteristic, whose value
                // now holds the notified bytes.
                mCharacteristicListener.onCharacteristicRead(gatt, characteristic, BluetoothGatt.GATT_SUCCESS);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Unlike reads, every write completion is passed on, failed ones included, and its
            // status is not passed.
            if (mCharacteristicListener != null) {
                mCharacteristicListener.onCharacteristicWrite(gatt, characteristic);
            }
        }
    };
}
