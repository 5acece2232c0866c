/*
 * Talks to a card reader over Bluetooth LE: scans for devices filtered by name, connects to a
 * fixed GATT service, then exchanges hex-encoded commands split into protocol blocks. Blocking
 * calls (connect and the write methods) replace mLatch, clear shared state, start the operation
 * and wait up to TIMEOUT seconds. BleHelper listener callbacks wake them: onServiceDiscover,
 * onDisconnect, and onCharacteristicRead once the last reply block arrives. These blocking calls
 * share mLatch, mDataList and mWrited, so they must run one at a time.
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

import com.cardreader.ble.BleProtocol;
import com.ralnera.ble.GattFormatter;
import com.ralnera.ble.BleHelper;
import com.ralnera.util.AppUtil;
import com.ralnera.util.HexUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * 蓝牙交互类
 */
public class BleExchange implements BleHelper.ConnectListener,BleHelper.ServiceDiscoverListener//
								   ,BleHelper.CharacteristicListener,BleHelper.DisconnectListener{
	private static String TAG = "BleExchange";

	/**
	 * The service and two characteristics looked up in onServiceDiscover; writeGatt writes to, and
	 * readGatt reads from, the UUID_READER characteristic.
	 */
	public static String UUID_SERVICE = "0000ff10-0000-1000-8000-00805f9b34fb";
	public static String UUID_READER = "0000ff11-0000-1000-8000-00805f9b34fb";
	public static String UUID_WRITER = "0000ff12-0000-1000-8000-00805f9b34fb";
	BleProtocol mBleProtocol = BleProtocol.getInstance();
	public static byte[] mOpenSeChannel = BleProtocol.getInstance().getOpenSeChannelCommand();
	public static byte[] mCloseSeChannel = BleProtocol.getInstance().getCloseSeChannelCommand();
	/**
	 * Seconds each blocking call waits on mLatch before giving up.
	 */
	public static int TIMEOUT = 4;

	/**
	 * Reply blocks collected by onCharacteristicRead, cleared before each write and joined by
	 * fromBlocks.
	 */
	private List<byte[]> mDataList = new ArrayList<byte[]>();
	private CountDownLatch mLatch = null;

	private Context mContext;
	private BleHelper mBle;

	BluetoothGattCharacteristic gattCharacteristicReader = null;
	BluetoothGattCharacteristic gattCharacteristicWriter = null;

	boolean mConnected = false;
	/**
	 * Set when the last block of a reply arrives. A wait that ends without it, through a timeout
	 * or a disconnect, makes the write return null.
	 */
	boolean mWrited = false;

	public BleExchange(Context context){
		mContext = context;
		mBle = new BleHelper(context);
		mBle.setDisconnectListener(this);
		mBle.setServiceDiscoverListener(this);
		mBle.setCharacteristicListener(this);
		mBle.setConnectListener(this);
	}

	public boolean initialize(){
		return mBle.initialize();
	}

	/**
	 * Addresses already reported in the current scan, so the listener hears of each device once
	 * per scan.
	 */
	private Set<String> mAddressSet = new HashSet<String>();
	private OnScanListener mScanListener;
	public interface OnScanListener{
		void onScaned(String name, String address);
	}

	private List<String> mFilters = new ArrayList<>();

	private boolean mScanning;
	/**
	 * Clearing the seen addresses lets a new scan report every matching device again. An empty
	 * filter list accepts every device, including ones with no name.
	 */
	public void startScanBleDevice(List<String> filters,final OnScanListener scanListener) {
		AppUtil.log("startScanBleDevice");
		mAddressSet.clear();
		mFilters.clear();
		mScanListener = scanListener;
		mFilters.addAll(filters);
		mScanning = true;
		mBle.getBluetoothAdapter().startLeScan(mLeScanCallback);
	}

	public void stopScanBLeDevice() {
		AppUtil.log("stopScanBLeDevice");
		// Cleared first so that results still queued for the UI thread are dropped when they run.
		mScanning = false;
		mBle.getBluetoothAdapter().stopLeScan(mLeScanCallback);
	}

	private BluetoothAdapter.LeScanCallback mLeScanCallback =
		    new BluetoothAdapter.LeScanCallback() {
		        @Override
		        public void onLeScan(final BluetoothDevice device, int rssi,  byte[] scanRecord) {
		        	final String bleAddress = device.getAddress();
		        	final String name = device.getName();
		            ((Activity)mContext).runOnUiThread(new Runnable() {
		                @Override
		                public void run() {
		                	AppUtil.log("Scan Device Address: "+ bleAddress +", Name: " + name + "," + mScanning);
		                	if(mScanning){
								boolean nameOk = false;
								// A device passes when the filter list is empty or its name
								// contains any filter as a substring, e.g. filter "Card" accepts
								// "MyCardReader".
								if((mFilters.size()>0)){
									if(inFilterName(name)){
										nameOk = true;
									}
								}else{
									nameOk = true;
								}
								if(nameOk){
				                	if(!mAddressSet.contains(bleAddress)){
				                		mAddressSet.add(bleAddress);
										mScanListener.onScaned(name, bleAddress);
				                	}
								}
		                	}
		                }
		            });
		        }
		    };

	/**
	 * Returns false at once if BleHelper refuses the connection. Otherwise waits for
	 * onServiceDiscover or onDisconnect, and disconnects if mConnected is still false.
	 */
	public boolean connect(String bleAddress){
		mLatch = new CountDownLatch(1);
		boolean result = mBle.connect(bleAddress);
		if(!result) return result;
		try {
			// onServiceDiscover sleeps 2 s before counting down, so of the 4 s wait only about 2 s
			// remain for connecting and discovery.
			mLatch.await(TIMEOUT, TimeUnit.SECONDS);	// await & connect & discover.
		} catch (InterruptedException e) {
		}

		// mConnected is set true only in onServiceDiscover and false only in onDisconnect.
		if(!mConnected){
			mBle.disconnect();
		}
		return mConnected;

	}

	public void disconnect(){ 
		mBle.disconnect();
	}

	public void close(){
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
		// Counting down also wakes a pending connect or write at once; a write then returns null
		// because mWrited stays false.
		this.mConnected = false;
		mBle.close();
		mLatch.countDown();
	}

	@Override
	public void onServiceDiscover(BluetoothGatt gatt) {

		displayGattServices(mBle.getSupportedGattServices());

		AppUtil.log("onServiceDiscover");
		// If the service is missing, neither the flag nor the latch changes, so connect waits out
		// its full timeout unless a disconnect arrives first.
		BluetoothGattService service = mBle.getService(UUID_SERVICE);

		if(service != null){
			gattCharacteristicWriter = service.getCharacteristic(UUID.fromString(UUID_WRITER));
			gattCharacteristicReader = service.getCharacteristic(UUID.fromString(UUID_READER));

			if (gattCharacteristicWriter != null){
				// Notifications are enabled on the UUID_WRITER characteristic only.
				mBle.setCharacteristicNotification(gattCharacteristicWriter, true);	// only enable the writter characteristic
			}

				AppUtil.log("onServiceDiscover connected");

				// wait before reporting the connection
				try {
					// Blocks the thread delivering this callback for 2 s before connect is woken.
					Thread.sleep(2000);
				} catch (Exception e) {
				}

				this.mConnected = true;
				mLatch.countDown();
		}
	}

	@Override
	public void onCharacteristicRead(BluetoothGatt gatt,
			BluetoothGattCharacteristic characteristic, int status) {

		byte[] value = characteristic.getValue();
		AppUtil.log("onCharRead " + gatt.getDevice().getName() 
				+ " read "
				+ characteristic.getUuid().toString() + " -> "
				+ value.length);

		mDataList.add(value);

		// The first byte holds two 4-bit counts, and the reply is complete when the high nibble
		// equals the low nibble plus one. For example, header 0x21 (high 2, low 1) ends the reply,
		// while 0x20 does not.
		final int header = value[0];
		if(((header >> 4) & 0x0F) == ((header)&0xf) + 1) {
			// all data block received -- 获取全部数据
			this.mWrited = true;
			mLatch.countDown();
		}
	}

	/**
	 * Only logs the written value as text; no flag or latch changes here.
	 */
	public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
		AppUtil.log("onCharWrite " + gatt.getDevice().getName()
				+ " write "
				+ characteristic.getUuid().toString() + " -> "
				+ new String(characteristic.getValue()));
	}

	private boolean inFilterName(String name){
		if(name == null) return false;
		for(String filterName : mFilters){
			if(name.contains(filterName)) return true;
		}
		return false;
	}

	/**
	 * Takes a hex command and returns the hex reply, or null if no complete reply arrives in time;
	 * both are logged at debug level.
	 */
	public String transceive(String xmitString ){
		Log.d(TAG, xmitString);
		String rapduHexStr = writeBytes(xmitString);
		if(rapduHexStr != null) Log.d(TAG, rapduHexStr);
		return rapduHexStr;
	}

    public String writeBytes( String in ) {
		// Two hex characters per byte, e.g. "00A40400" fills 4 bytes.
		byte[] b = new byte[in.length()/2];
		HexUtil.hexToBytes( in, b, 0 );
		
		List<byte[]> blockList = mBleProtocol.toBlocks(b);
		byte[] response = null;
		// Single-block and multi-block commands follow the same steps and differ only in which
		// writeBytesInternal overload sends them.
		if(blockList.size() == 1){
			response = writeBytesInternal(blockList.get(0));
			if (response == null)
				return null;
			// A two-byte reply starting with 'l' supplies a new value for byte index 4 of the
			// command. For example, {'l', 0x1C} sets b[4] to 0x1C; the command is then re-blocked
			// and sent once more, and that second reply is returned.
			if(response.length == 2 && response[0] == 'l'){	// send L + N
				b[4] = response[1];
				blockList = mBleProtocol.toBlocks(b);
				response = writeBytesInternal(blockList.get(0));
				if (response == null)
					return null;
			}
		}else{
			response = writeBytesInternal(blockList);
			if (response == null)
				return null;
			if(response.length == 2 && response[0] == 'l'){	// send L + N
				b[4] = response[1];
				
				blockList = mBleProtocol.toBlocks(b);
				response = writeBytesInternal(blockList);
				if (response == null)
					return null;
			}
		}
        return HexUtil.toHex(response, 0, response.length);
    }

	/**
	 * Sends the bytes as one raw write without toBlocks, joins the blocks that arrive with
	 * fromBlocks and returns them as hex, or null on timeout.
	 */
	public String writeBytes(byte[] in) {

		byte[] response = null;

		mDataList.clear();
		this.mWrited = false;
		mLatch = new CountDownLatch(1);

		writeGatt(in);

		try {
			mLatch.await(TIMEOUT, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
		}
		if (this.mWrited && mDataList.size() > 0) {

			response = mBleProtocol.fromBlocks(mDataList);
		} else {
			return null;
		}

		return HexUtil.toHex(response, 0, response.length);
	}
	
	/**
	 * Writes every block back to back, each after writeGatt's 50 ms pause, then waits once for the
	 * whole reply. mDataList is cleared before the first write, so reply blocks that arrive early
	 * are kept.
	 */
	private byte[] writeBytesInternal(List<byte[]> blockList) {
		byte[] response = null;

		mDataList.clear();
		this.mWrited = false;
		mLatch = new CountDownLatch(1);

		for(int idx = 0; idx < blockList.size(); idx++){
			
			writeGatt(blockList.get(idx));	
		}

		try {
			mLatch.await(TIMEOUT, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
		}
		if (this.mWrited && mDataList.size() > 0) {
			response = mBleProtocol.fromBlocks(mDataList);
		} else {
			return null;
		}

		return response;
	}
	
	/**
	 * Same reset, write and wait as the list overload, for a single block.
	 */
	private byte[] writeBytesInternal(byte[] in) {
		byte[] response = null;

		mDataList.clear();
		this.mWrited = false;
		mLatch = new CountDownLatch(1);

		writeGatt(in);

		try {
			mLatch.await(TIMEOUT, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
		}
		if (this.mWrited && mDataList.size() > 0) {

			response = mBleProtocol.fromBlocks(mDataList);
		} else {
			return null;
		}

		return response;
	}

	/**
	 * The pause comes before every write, so a command of n blocks takes at least n × 50 ms to
	 * send.
	 */
	private void writeGatt(byte[] in){
		// short pause before each write
		try {
			Thread.sleep(50);
		} catch (InterruptedException e) { }

		AppUtil.log("GattCharacteristic for write= " + gattCharacteristicWriter);

		// Returns without writing when no reader characteristic was found, so the caller waits out
		// its full timeout.
		if (mBle == null || gattCharacteristicReader == null) return;

		// ret only reports whether setValue accepted the bytes; it is logged, not checked.
		boolean ret = gattCharacteristicReader.setValue(in);

		mBle.writeCharacteristic(gattCharacteristicReader);

		AppUtil.log("sent "+in.length+" bites to bluetooth, ret=" + ret);		
	}

	public void readGatt(){
		Log.i(TAG,"readCharacteristic = ");
		// Does nothing when onServiceDiscover found no reader characteristic.
		if (gattCharacteristicReader != null){
			mBle.readCharacteristic(gattCharacteristicReader);
		}
	}

	/**
	 * Only logs each service, characteristic and descriptor with its UUID, type, permissions and
	 * properties, plus values as text when present; it changes no state.
	 */
	private void displayGattServices(List<BluetoothGattService> gattServices) {
		if (gattServices == null) return;

		for (BluetoothGattService gattService : gattServices) {
			AppUtil.log("-->service type:"+GattFormatter.formatServiceType(gattService.getType()));
			AppUtil.log("-->includedServices size:"+gattService.getIncludedServices().size());
			AppUtil.log("-->service uuid:"+gattService.getUuid());
			
			List<BluetoothGattCharacteristic> gattCharacteristics =gattService.getCharacteristics();
			for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
				AppUtil.log("---->char uuid:"+gattCharacteristic.getUuid());
				AppUtil.log("---->char permission:"+GattFormatter.formatCharPermissions(gattCharacteristic.getPermissions()));
				AppUtil.log("---->char property:"+GattFormatter.formatCharProperties(gattCharacteristic.getProperties()));					
				byte[] data = gattCharacteristic.getValue();
                if (data != null && data.length > 0) {
                	AppUtil.log("---->char value:"+new String(data));					                    
                }
				
				List<BluetoothGattDescriptor> gattDescriptors = gattCharacteristic.getDescriptors();
                for (BluetoothGattDescriptor gattDescriptor : gattDescriptors) {
                	AppUtil.log("-------->desc uuid:"+gattDescriptor.getUuid());
    				AppUtil.log("-------->desc permission:"+GattFormatter.formatDescPermissions(gattDescriptor.getPermissions()));
                    byte[] descriptorData = gattDescriptor.getValue();
                    if (descriptorData != null && descriptorData.length > 0) {
                    	AppUtil.log("-------->desc value:"+new String(descriptorData));					                    
                    }
                }

			}
		}
	}
}
