/*
 * Drives a BLE link to a card-reader box and turns each hex command into a packet exchange over
 * one GATT characteristic pair. Scanning reports each matching device once to an OnScanListener on
 * the UI thread. connect() blocks on a latch until service discovery or a disconnect callback
 * releases it. writeBytes splits the command with BoxInterface and writes the packets one at a
 * time, waiting for a 4-byte ack before sending the next. It then waits on a second latch until
 * the last reply packet arrives, and reassembles the reply. The latches and flags are shared
 * between the calling thread and the BleHelper callbacks, and both connect and writeBytes replace
 * mLatch, so overlapping calls would wait on the wrong latch.
 */
package com.ralnera.mpscard;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.util.Log;

import com.ralnera.ble.BleHelper;
import com.ralnera.ble.GattFormatter;
import com.ralnera.util.AppUtil;
import com.ralnera.util.HexUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class BoxExchange implements BleHelper.ConnectListener, BleHelper.ServiceDiscoverListener, BleHelper.CharacteristicListener, BleHelper.DisconnectListener {
    private static String TAG = "BoxExchange";
    /**
     * Holds the single shared BoxInterface instance, used for framing, acks and reassembly.
     */
    BoxInterface mBoxInterface = BoxInterface.getInstance();

    private BleHelper mBle;
    private OnScanListener mScanListener;
    /**
     * Holds reply packets in arrival order. receiveApdu expects packet i at index i, so anything
     * out of order makes the reply null.
     */
    private List<byte[]> mDataList = new ArrayList<>();
    /**
     * Counted down by service discovery or disconnect during connect, and by each ack during
     * writeBytes. It is recreated before every wait.
     */
    private CountDownLatch mLatch = null;
    /**
     * Released only when the final packet of a reply has been stored.
     */
    private CountDownLatch mLatchW = null;

    /**
     * Timeouts in seconds. connect waits 4 s, each packet ack waits TIMEOUT / 2 = 2 s (integer
     * division), and the whole reply waits 4 s.
     */
    public static int TIMEOUT = 4;

    public static String UUID_SERVICE = "6e400001-b5a3-f393-e0a9-e50e24dcca9e";
    public static String UUID_READER = "6e400002-b5a3-f393-e0a9-e50e24dcca9e";
    public static String UUID_WRITER = "6e400003-b5a3-f393-e0a9-e50e24dcca9e";

    /**
     * Both stay null until onServiceDiscover finds the service, so writeGatt and readGatt do
     * nothing before then.
     */
    BluetoothGattCharacteristic gattCharacteristicReader = null;
    BluetoothGattCharacteristic gattCharacteristicWriter = null;

    boolean mConnected = false;
    boolean mWrited = false;
    boolean mReceived = false;

    private Context mContext;
    private boolean mScanning;
    /**
     * Suppresses repeat reports of the same address within one scan session. It is cleared in
     * startScanBleDevice.
     */
    private Set<String> mAddressSet = new HashSet<>();
    private List<String> mFilters = new ArrayList<>();

    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
            // Name and address are read on the scan callback thread and reported from the UI
            // thread, which requires mContext to be an Activity.
            final String bleAddress = device.getAddress();
            final String name = device.getName();
            ((Activity) mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AppUtil.log("Scan Device Address: " + bleAddress + ", Name: " + name + "," + mScanning);
                    // Results that arrive after stopScanBLeDevice has cleared mScanning are
                    // dropped.
                    if (!mScanning) {
                        return;
                    }
                    boolean add = true;
                    // An empty filter list accepts every device, unnamed ones included. Otherwise
                    // the name must contain at least one filter string.
                    if (mFilters.size() > 0) {
                        add = inFilterName(name);
                    }

                    if (add && !mAddressSet.contains(bleAddress) ) {
                        mAddressSet.add(bleAddress);
                        mScanListener.onScaned(name, bleAddress);
                    }
                }
            });
        }
    };

    /**
     * Runs writeGatt, including its 50 ms pause, off the calling thread.
     */
    public class SendThread extends Thread {
        byte[] bytes;

        public SendThread(byte[] bytes) {
            this.bytes = bytes;
        }

        @Override
        public void run() {
            writeGatt(bytes);
        }
    }

    public interface OnScanListener {
        void onScaned(String name, String address);
    }

    /**
     * Registers this object for all four BleHelper callbacks. Because scan results are posted with
     * runOnUiThread, the context must be an Activity.
     */
    public BoxExchange(Context context) {
        mContext = context;
        mBle = new BleHelper(mContext);
        mBle.setDisconnectListener(this);
        mBle.setServiceDiscoverListener(this);
        mBle.setCharacteristicListener(this);
        mBle.setConnectListener(this);
    }

    public boolean initialize() {
        return mBle.initialize();
    }

    public void startScanBleDevice(List<String> filters, OnScanListener listener) {
        AppUtil.log("startScanBleDevice");

        mAddressSet.clear();
        mFilters.clear();

        mScanListener = listener;
        mFilters.addAll(filters);
        mScanning = true;
        mBle.getBluetoothAdapter().startLeScan(mLeScanCallback);
    }

    public void stopScanBLeDevice() {
        AppUtil.log("stopScanBLeDevice");

        mScanning = false;
        mBle.getBluetoothAdapter().stopLeScan(mLeScanCallback);
    }

    public boolean connect(String address) {
        // The latch is created before connecting so that a callback that fires early still finds
        // it.
        mLatch = new CountDownLatch(1);
        boolean ret = mBle.connect(address);
        if (!ret) {
            return ret;
        }
        try {
            // Returns after TIMEOUT seconds even without a countdown. An interrupt is treated like
            // a timeout, and the outcome is read from mConnected.
            mLatch.await(TIMEOUT, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
        }
        // A link that has not finished discovery in time is torn down, so the caller gets false
        // with no connection left open.
        if (!mConnected) {
            mBle.disconnect();
        }
        return mConnected;
    }

    public void disconnect() {
        mBle.disconnect();
    }

    public void close() {
        mBle.close();
    }

    @Override
    public void onConnect(BluetoothGatt gatt) {
        AppUtil.log("onConnect");
    }

    @Override
    public void onDisconnect(BluetoothGatt gatt) {
        AppUtil.log("onDisconnect");
        Log.i(TAG, "Disconnected from GATT server.");
        // Counting down here lets connect return false at once instead of waiting out the timeout.
        // During writeBytes it releases the ack wait, and since mWrited is still false, the send
        // loop stops.
        mConnected = false;
        mBle.close();
        mLatch.countDown();
    }

    @Override
    public void onServiceDiscover(BluetoothGatt gatt) {
        displayGattServices(mBle.getSupportedGattServices());
        AppUtil.log("onServiceDiscover");

        // If the service is missing, mConnected stays false and connect fails after the timeout.
        BluetoothGattService service = mBle.getService(UUID_SERVICE);
        if (service != null) {
            gattCharacteristicWriter = service.getCharacteristic(UUID.fromString(UUID_WRITER));
            gattCharacteristicReader = service.getCharacteristic(UUID.fromString(UUID_READER));

            // Notifications are enabled on gattCharacteristicWriter, while writeGatt sends through
            // gattCharacteristicReader.
            if (null != gattCharacteristicWriter) {
                mBle.setCharacteristicNotification(gattCharacteristicWriter, true);
            }

            AppUtil.log("onServiceDiscover connected");
            try {
                // This pause blocks the callback thread for 2 s before connect is released, and it
                // counts against connect's 4 s wait.
                Thread.sleep(2000);
            } catch (Exception e) {
            }

            mConnected = true;
            mLatch.countDown();
        }
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        byte[] value = characteristic.getValue();

        AppUtil.log("onCharRead " + gatt.getDevice().getName() + " read " + characteristic.getUuid().toString() + " -> " + value.length);

        String str = HexUtil.toHex(value, 0, value.length);
        // a 4-byte packet is the device's ack of a written packet
        if (value.length == 4) {
            Log.d(TAG, "onCharacteristicRead receive ack:" + str);
            mWrited = true;
            mLatch.countDown();
            return;
        }

        Log.d(TAG, "onCharacteristicRead receive data:" + str);

        // Each reply packet is acked by echoing its first three bytes followed by a zero byte,
        // before the packet is stored.
        byte[] ack = mBoxInterface.getAck(value);
        str = HexUtil.toHex(ack, 0, ack.length);
        Log.d(TAG, "onCharacteristicRead send ack:" + str);
        writeGatt(ack);

        mDataList.add(value);
        // Completion uses the total length carried in each packet. For example, a 35-byte reply
        // gives (35 + 15) / 16 = 3 packets, so the packet with index 2 releases mLatchW.
        if (mBoxInterface.getPacketNo(value) == (mBoxInterface.getPacketTotal(value) - 1)) {
            mReceived = true;
            mLatchW.countDown();
        }
    }

    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        AppUtil.log("onCharWrite " + gatt.getDevice().getName() + " write " + characteristic.getUuid().toString() + " -> " + new String(characteristic.getValue()));
    }

    /**
     * A null name never matches, so unnamed devices are skipped whenever filters are set.
     */
    private boolean inFilterName(String name) {
        if (name==null) {
            return false;
        }

        for (String filter : mFilters) {
            if (name.contains(filter)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Adds logging around writeBytes. It returns the reply hex or null.
     */
    public String transceive(String hex) {
        Log.d(TAG, "transceive send:" + hex);

        String ret = writeBytes(hex);
        if (ret != null) {
            Log.d(TAG, "transceive receive:" + ret);
        }
        return ret;
    }

    /**
     * Returns the reply as hex, or null if a packet is not acked, the reply does not finish in
     * time, or reassembly fails. The hex argument is expected to have an even length.
     */
    public String writeBytes(String hex) {
        String ret = null;

        byte[] data = new byte[hex.length() / 2];
        HexUtil.hexToBytes(hex, data, 0);

        List<byte[]> packets = mBoxInterface.sendApdu(data);
        // Resetting here keeps packets from an earlier exchange out of this reply.
        mDataList.clear();
        mReceived = false;

        Log.d(TAG, "writeGatt send packet:" + packets.size());
        // Created before the first write so a reply that arrives quickly still has a latch to
        // release.
        mLatchW = new CountDownLatch(1);

        for (int i=0; i < packets.size(); i++) {
            mWrited = false;
            byte[] packet = packets.get(i);
            String str = HexUtil.toHex(packet, 0, packet.length);
            Log.d(TAG, "writeGatt:" + str);

            // Each packet gets a fresh latch, so an ack for one packet cannot satisfy the wait for
            // the next.
            mLatch = new CountDownLatch(1);
            writeGatt(packet);

            try {
                mLatch.await(TIMEOUT / 2, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
            }
            // Stops at the first packet without an ack. mWrited then stays false, the reply wait
            // is skipped and null is returned.
            if (!mWrited) {
                break;
            }
        }

        if (mWrited) {
            try {
                mLatchW.await(TIMEOUT, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
            }

            // mReceived tells a complete reply apart from a timeout that left only some of the
            // packets.
            if (mReceived && mDataList.size() > 0) {
                byte[] reply = mBoxInterface.receiveApdu(mDataList);
                if (reply != null) {
                    ret = HexUtil.toHex(reply, 0, reply.length);
                }
            }
        }

        return ret;
    }

    /**
     * Pauses 50 ms before every write, acks included. It does nothing if discovery has not yet set
     * the characteristic.
     */
    private void writeGatt(byte[] data) {
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
        }
        AppUtil.log("GattCharacteristic for write= " + gattCharacteristicWriter);
        if (null != mBle && null != this.gattCharacteristicReader) {
            boolean ret = this.gattCharacteristicReader.setValue(data);
            mBle.writeCharacteristic(this.gattCharacteristicReader);
            AppUtil.log("sent " + data.length + " bites to bluetooth, ret=" + ret);
        }
    }

    /**
     * Requests an explicit read. The result arrives through onCharacteristicRead and is handled
     * like a notified packet.
     */
    public void readGatt() {
        Log.i(TAG, "readCharacteristic = ");
        if (null != this.gattCharacteristicReader) {
            mBle.readCharacteristic(this.gattCharacteristicReader);
        }
    }

    /**
     * Only logs every service, characteristic and descriptor with its permissions, properties and
     * any value. Nothing is stored.
     */
    private void displayGattServices(List<BluetoothGattService> gattServices) {
        if (gattServices == null) return;

        for(BluetoothGattService gattService : gattServices) {
            AppUtil.log("-->service type:" + GattFormatter.formatServiceType(gattService.getType()));
            AppUtil.log("-->includedServices size:" + gattService.getIncludedServices().size());
            AppUtil.log("-->service uuid:" + gattService.getUuid());

            List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();

            for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                AppUtil.log("---->char uuid:" + gattCharacteristic.getUuid());

                int permission = gattCharacteristic.getPermissions();
                AppUtil.log("---->char permission:" + GattFormatter.formatCharPermissions(permission));

                int property = gattCharacteristic.getProperties();
                AppUtil.log("---->char property:" + GattFormatter.formatCharProperties(property));

                byte[] data = gattCharacteristic.getValue();
                if (data != null && data.length > 0) {
                    AppUtil.log("---->char value:" + new String(data));
                }

                for(BluetoothGattDescriptor gattDescriptor : gattCharacteristic.getDescriptors()) {
                    AppUtil.log("-------->desc uuid:" + gattDescriptor.getUuid());

                    int descPermission = gattDescriptor.getPermissions();
                    AppUtil.log("-------->desc permission:" + GattFormatter.formatDescPermissions(descPermission));

                    byte[] descData = gattDescriptor.getValue();
                    if (descData != null && descData.length > 0) {
                        AppUtil.log("-------->desc value:" + new String(descData));
                    }
                }
            }
        }
    }
}
