/*
 * Drives a BLE push-to-talk button over a single GATT link kept in a static field. connect()
 * closes any earlier link and opens a new one. gattCallback then walks the setup: on connection it
 * starts service discovery, and on discovery it finds the service and characteristic, turns on
 * notify or indicate, and reports connected or disconnected to PTTBluetoothManager through
 * sendEvent. Once set up, one-byte notifications become button press and release events. mDevice
 * is set on each successful step and cleared by disconnect(), and isConnected() and isConnecting()
 * read it together with the static gatt.
 */
package com.zalmemex.airptt.bluetooth;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Build;
import android.util.Log;

import com.zalmemex.airptt.core.PTTContextManager;
import com.zalmemex.airptt.util.FileLogger;
import com.zalmemex.tblock.android.util.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

@TargetApi(Build.VERSION_CODES.KITKAT)
public class PTTBluetoothBLEAina extends PTTBluetooth {

	private static final String TAG = PTTBluetoothBLEAina.class.getSimpleName();
	public static final String[] BLE_DEVICE_ARRAY = {
		"APTT302B63",
		"ASB91EE8F",
	};

	private static PTTBluetoothBLEAina instance = null;
	/**
	 * The service and characteristic are looked up by these UUIDs in onServicesDiscovered, and
	 * descriptorUuid names the descriptor written to switch on notify or indicate.
	 */
	private final UUID serviceUuid = UUID.fromString("127FACE1-CB21-11E5-93D0-0002A5D5C51B");
	private final UUID characteristicUuid = UUID.fromString("127FBEEF-CB21-11E5-93D0-0002A5D5C51B");
	private final UUID descriptorUuid = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
	// BluetoothGattCallback::onConnectionStateChange()에서 연결시 ServiceDiscover한다.
	// 블루투스 수신을 위한 하나의 Service만 등록하는 것이므로 BluetoothGattCallback::onServicesDiscovered() 호출시
	private BluetoothGattService gattService;

	/**
	 * Rebuilt by addServices on every discovery, so index 0 holds the button characteristic from
	 * the latest discovery.
	 */
	private final ArrayList<BluetoothGattCharacteristic> characteristics = new ArrayList<BluetoothGattCharacteristic>();
	/**
	 * Static, so it is shared by all instances; the callbacks compare their own gatt with it to
	 * tell the current link from one already replaced by connect().
	 */
	private static BluetoothGatt gatt;

	/**
	 * Sets the BLE flag and the retry settings on fields inherited from PTTBluetooth: a timeout of
	 * 6 * 1000 = 6000 and at most 3 retries.
	 */
	public PTTBluetoothBLEAina() {
		isBLE = true;
		connectionTimeout = 6 * 1000;
		connectionRetryMaxCount = 3;
	}

	/**
	 * BLE 무전기 PTT 연결 등록
	 */
	private boolean setNotificationOrIndicate(BluetoothGattCharacteristic characteristic) {

		// Returns true only when writeDescriptor was started; every earlier failure returns false
		// and is only logged.
		boolean isNoti = false;

		// GATT 가 없을 때
		if (gatt == null) {
			Log.d(TAG, "setNotificationOrIndicate: mGatt is null  Fail ");
			return isNoti;
		}

		// Characteristic 이 없을 때
		if (characteristic == null) {
			Log.d(TAG, "setNotificationOrIndicate: Characteristic is Null Fail ");
			return isNoti;
		}

		// NOTIFY 프로퍼티, INDIACATE 프로퍼티를 지원하지 않을 때
		if (((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) == 0)
				&& ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) == 0)) {
			Log.d(TAG, "setNotificationOrIndicate: Don't Support NOTIFY/INDICATE Property ");
			return isNoti;
		}

		// Descriptor 생성
		BluetoothGattDescriptor descriptor = characteristic.getDescriptor(descriptorUuid);

		if (descriptor == null) {
			Log.d(TAG, "setNotificationOrIndicate: Descriptor is Null fail ");
			return  isNoti;
		}

		byte[] value = null;

		// NOTIFY 프로퍼티 일때
		if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
			value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE;
		}

		// INDIACATE 프로퍼티 일때
		else if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0) {
			value = BluetoothGattDescriptor.ENABLE_INDICATION_VALUE;
		}

		// setValue only stores the bytes locally, and writeDescriptor only queues the write; the
		// device's answer arrives later in onDescriptorWrite.
		if (descriptor.setValue(value)) {
			isNoti = gatt.writeDescriptor(descriptor);
		} else {
			Log.d(TAG, "setNotificationOrIndicate: setValue is False ");
		}
		return isNoti;
	}

	private void closeGatt() {
		// Nulling the static field after close makes disconnect(), isConnected() and
		// sendCurrentChannelInfo() treat the link as gone.
		if (gatt == null) {
			return;
		}
		gatt.close();
		gatt = null;
	}

	/**
	 * 등록된 Characteristic 을 받을 수 있도록 준비
	 */
	private void addServices() {
		Log.d(TAG, "addServices: Start");
		// 버튼 조작용 Characteristic 등록
		this.characteristics.clear();
		// getCharacteristic gives null when the service lacks the UUID, and that null is what
		// setNotificationOrIndicate's null check catches.
		this.characteristics.add(gattService.getCharacteristic(characteristicUuid));
	}

	/**
	 * Both steps are needed: setCharacteristicNotification lets the phone deliver
	 * onCharacteristicChanged, while the descriptor write asks the device to send. Only the
	 * descriptor result is returned; the first result is just logged.
	 */
	private boolean enableNotification() {
		if (!characteristics.isEmpty()) {
			boolean isCharNotification = gatt.setCharacteristicNotification(characteristics.get(0), true);
			Log.d(TAG, "setCharacteristicNotification : " + isCharNotification);
			return setNotificationOrIndicate(characteristics.get(0));
		} else {
			return false;
		}
	}

	private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			// do something with incoming data
			byte[] res = characteristic.getValue();
			int readSize = res.length;
			Log.d(TAG, "readSize = " + readSize + " Buffer[0] = " + res[0]);
			// Only one-byte payloads are decoded: 0x00 is release, 0x01 or 0x81 is press, and any
			// other single byte is ignored. The (byte) cast is needed because Java bytes are
			// signed, so res[0] holds -127 for 0x81 and would never equal the int 0x81.
			if (readSize == 1) {
				if (res[0] == 0x00) {
					sendEvent(PTTBluetoothManager.BT_MSG_EVENT_BTN_RELEASE, mDevice);
				} else if((res[0] == 0x01) || (res[0] == (byte) 0x81)) {
					sendEvent(PTTBluetoothManager.BT_MSG_EVENT_BTN_PRESS, mDevice);
				}
			} else {
				Log.d(TAG, "onCharacteristicChanged: Buffer Array Info = " + Arrays.toString(res));
			}
			super.onCharacteristicChanged(gatt, characteristic);
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				Log.d(TAG, "onCharacteristicRead: GATT onCharacteristicRead Success");
			} else {
				Log.d(TAG, "onCharacteristicRead: GATT onCharacteristicRead Fail");
			}
		}

		@Override
		public void onConnectionStateChange(BluetoothGatt _gatt, int status, int newState) {
			Logger.debug(TAG, "onConnectionStateChange: gatt= " + _gatt + ", status= " + status + ", newState= " + newState);

			boolean discoveredServices = false;
			// A successful CONNECTED starts discovery, and CONNECTING is ignored; any other state
			// is treated as a disconnect.
			if (status == BluetoothGatt.GATT_SUCCESS) {
				if (newState == BluetoothProfile.STATE_CONNECTED) {
					// discoverServices only starts discovery. If it cannot start, the link is torn
					// down without sending any event.
					discoveredServices = _gatt.discoverServices();
					if (discoveredServices) {
						sendEvent(PTTBluetoothManager.BT_MSG_EVENT_BLE_STATECHANGE_CONNECTED, PTTBluetoothManager.BT_MSG_EVENT_BLE_Aina, _gatt.getDevice());
						mDevice = _gatt.getDevice();
					} else {
						disconnect();
						closeGatt();
					}
				} else if (newState != BluetoothProfile.STATE_CONNECTING) {
					// A gatt replaced by a later connect() is only closed; reporting 2 for it
					// would make the manager retry and close the new link.
					if (_gatt != PTTBluetoothBLEAina.gatt) {
						_gatt.close();
					} else {
						disconnect();
						closeGatt();
						sendEvent(PTTBluetoothManager.BT_MSG_EVENT_DISCONNECTED, _gatt.getDevice());
					}
				}
			} else {
				// A non-success status always closes and reports 2, whatever newState is; a
				// replaced gatt is only closed.
				if (_gatt != PTTBluetoothBLEAina.gatt) {
					_gatt.close();
				} else {
					disconnect();
					closeGatt();
					sendEvent(PTTBluetoothManager.BT_MSG_EVENT_DISCONNECTED, _gatt.getDevice());
				}
			}
			// Runs for every callback, so the file log records each status and state pair, even
			// ones that were ignored.
			FileLogger.write("OS", "onConnectionStateChange()", "BTConnect", "status=" + status, "newState=" + newState, "DiscoveredServices=" + discoveredServices);
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			Log.d(TAG, "onDescriptorWrite: callback ");
			if (status == BluetoothGatt.GATT_SUCCESS) {
				Log.d(TAG, "onDescriptorWrite: Success");
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt _gatt, int status) {
			Logger.debug(TAG, "onServicesDiscovered Start");

			if (status == BluetoothGatt.GATT_SUCCESS) {
				boolean isConnected = false;
				// From here onConnectionStateChange's partial connect is finished, and the manager
				// is told CONNECTED only when notification setup has been started.
				gattService = _gatt.getService(serviceUuid);
				// 서비스 등록 단계
				if(gattService != null) {
					Logger.debug(TAG, "mGattService getCharacteristic List = " + gattService.getCharacteristics().toString());
					// Each discovery replaces the list, and enableNotification uses index 0,
					// the entry added by this discovery.
					addServices();
					isConnected = enableNotification();
					Log.d(TAG, " connected " + isConnected);
				}
				// 채널 연결 등록 단계
				if (isConnected) {
					sendEvent(PTTBluetoothManager.BT_MSG_EVENT_CONNECTED, _gatt.getDevice());
					mDevice = _gatt.getDevice();
					Logger.debug(TAG, "Connected Start");
				} else {
					// A missing service or a failed descriptor write is reported as 2 and
					// closes gatt.
					disconnect();
					closeGatt();
					sendEvent(PTTBluetoothManager.BT_MSG_EVENT_DISCONNECTED, _gatt.getDevice());
				}
			}
		}
	};

	@Override
	public void bluetoothSpeakerOn() {

	}

	@Override
	public void bluetoothSpeakerOff() {

	}

	@Override
	public synchronized boolean connect(BluetoothDevice device) {
		// Any previous link is told to disconnect and is closed, and mDevice is cleared before the
		// static gatt is replaced.
		disconnect();
		closeGatt();
		if (BluetoothAdapter.getDefaultAdapter() != null) {
			if (BluetoothAdapter.getDefaultAdapter().isDiscovering()) {
				BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
			}
		}
		// autoConnect is false, so Android tries a direct connection once. The new gatt is stored
		// before any callback can compare against it.
		PTTBluetoothBLEAina.gatt = device.connectGatt(context, false, gattCallback);
		// The result comes through gattCallback, not through this return value.
		return false;
	}

	@Override
	public boolean disconnect() {
		// disconnect() on the gatt only asks for the link to drop and does not close it, so
		// callers follow it with closeGatt().
		if (gatt != null) {
			gatt.disconnect();
			mDevice = null;
		} else {
			return false;
		}
		return true;
	}

	@Override
	public BluetoothDevice getConnectedDevice() {
		return mDevice;
	}

	@Override
	public boolean isConnected() {
		// A link counts only after a callback has set mDevice, so a gatt still connecting reports
		// false.
		if (gatt == null || mDevice == null) {
			return false;
		}
		return true;
	}

	@Override
	public boolean isConnecting() {
		if (gatt == null || mDevice == null) {
			return false;
		}
		return true;
	}

	/**
	 * 블루투스 무전기에 현재 채널을 전송한다.
	 *
	 * FIXME byte 2번째 3번째 바이트는 뭘까? 프로토콜 문의해야 될 듯
	 */
	public boolean sendCurrentChannelInfo() {

		// The frame is these three header bytes followed by the channel number's bytes in the
		// default charset. For chNo "12" the frame is [0x10, 0x03, 0x01, 0x31, 0x32].
		final byte[] defaultBytes = new byte[]{0x10, 0x03, 0x01};

		if (gatt == null) {
			return false;
		}
		// Writes go to the characteristic at index 2, so the list must hold at least three entries
		// and that entry must be non-null.
		if (characteristics.size() < 3 || characteristics.get(2) == null) {
			return false;
		}

		String chNo = PTTContextManager.getInstance().getChannelConfig().chNo;
		byte[] chNoBytes = chNo.getBytes();
		byte[] byteArray = new byte[defaultBytes.length + chNoBytes.length];
		for (int i = 0; i < byteArray.length; i++) {
			if (i < defaultBytes.length) {
				byteArray[i] = defaultBytes[i];
			} else {
				byteArray[i] = chNoBytes[i - defaultBytes.length];
			}
		}
		Logger.debug(TAG, "sendCurrentChannelInfo = " + PTTContextManager.getInstance().getChannelConfig().chNo + " value = " + Arrays.toString(byteArray) + "  chNo = " + Arrays.toString(chNoBytes) + "  header = " + Arrays.toString(defaultBytes));

		characteristics.get(2).setValue(byteArray);
		// Like writeDescriptor, this only queues the write, so true means it was started, not that
		// the device received it.
		boolean isWriteChar = gatt.writeCharacteristic(characteristics.get(2));
		Logger.debug(TAG, "WriteChar status = " + isWriteChar);
		return isWriteChar;
	}
}
