/*
 * Connects to a BLE push-to-talk button over GATT and turns its one-byte notifications into press
 * and release events. connect() opens the shared static gatt with gattCallback. A connected state
 * starts service discovery, and discovery subscribes to the notify characteristic by writing its
 * client configuration descriptor. A successful descriptor write then triggers a read. Failed or
 * dropped connections go through retryHandler, which reconnects with the same gatt up to five
 * times and otherwise tears down and reports a disconnect.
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
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.zalmemex.airptt.util.FileLogger;
import com.zalmemex.tblock.android.util.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

@TargetApi(Build.VERSION_CODES.KITKAT)
public class PTTBluetoothBLESeeCode extends PTTBluetooth {
	private static final String TAG = PTTBluetoothBLESeeCode.class.getSimpleName();
	public static final String[] BLE_DEVICE_ARRAY = {"SHP612"};
	/**
	 * Set true only after a retry's gatt.connect() succeeds; disconnect() and scheduleRetryAfter()
	 * clear it. It decides how a status of 133 is handled.
	 */
	private boolean connecting = false;
	/**
	 * Static, so every instance shares one connection; onConnectionStateChange drops callbacks
	 * from any other gatt object, such as one already replaced by connect().
	 */
	private static BluetoothGatt gatt = null;
	private BluetoothGattService gattService;
	private UUID mainServiceUuid = UUID.fromString("0000ffa0-0000-1000-8000-00805f9b34fb");
	private UUID healthThermometerServiceUuid = UUID.fromString("00001809-0000-1000-8000-00805f9b34fb");
	private UUID deviceInfoServiceUuid = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
	private UUID notifyCharacteristicUuid = UUID.fromString("0000FFA8-0000-1000-8000-00805F9B34FB");
	private UUID writeCharacteristicUuid = UUID.fromString("0000FFAD-0000-1000-8000-00805F9B34FB");
	private UUID readCharacteristicUuid = UUID.fromString("0000FFAE-0000-1000-8000-00805F9B34FB");
	private UUID clientConfigDescriptorUuid = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
	/**
	 * Rebuilt on each discovery; index 0 holds the notify characteristic, which
	 * enableNotifications and onDescriptorWrite both read.
	 */
	private final ArrayList<BluetoothGattCharacteristic> characteristics = new ArrayList();
	private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
		// Only a value of exactly one byte is treated as a button state: 0 sends release, 1 sends
		// press, and any other byte is ignored; longer values are only logged.
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			byte[] Buffer = characteristic.getValue();
			int readSize = Buffer.length;
			Log.d(TAG, "readSize = " + readSize + " Buffer[0] = " + Buffer[0]);
			byte PTT = 1;
			if (PTT == readSize) {
				if (Buffer[0] == 0) {
					sendEvent(PTTBluetoothManager.BT_MSG_EVENT_BTN_RELEASE, mDevice);
				} else if (Buffer[0] == 1) {
					sendEvent(PTTBluetoothManager.BT_MSG_EVENT_BTN_PRESS, mDevice);
				}
			} else {
				Log.d(TAG, "onCharacteristicChanged: Buffer Array Info = " + Arrays.toString(Buffer));
			}

			super.onCharacteristicChanged(gatt, characteristic);
		}

		// Logs the outcome only; the value read is not used.
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				Log.d(TAG, "onCharacteristicRead: GATT onCharacteristicRead Success");
			} else {
				Log.d(TAG, "onCharacteristicRead: GATT onCharacteristicRead Fail");
			}

		}

		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			Logger.debug(TAG,"onConnectionStateChange: gatt= " + gatt + ", status= " + status + ", newState= " + newState);
			// Callbacks for a gatt that has been closed or replaced are ignored entirely.
			if (gatt != PTTBluetoothBLESeeCode.gatt)
				return;
			boolean isDiscovered = false;
			if (status == BluetoothGatt.GATT_SUCCESS) {
				if (newState == BluetoothProfile.STATE_CONNECTED) {
					// BLE-connected is reported as soon as discovery starts, before notifications
					// are enabled; resetting retryCount makes getConnectedDevice return the device
					// again.
					isDiscovered = gatt.discoverServices();
					if (isDiscovered) {
						sendEvent(PTTBluetoothManager.BT_MSG_EVENT_BLE_STATECHANGE_CONNECTED, PTTBluetoothManager.BT_MSG_EVENT_BLE_SEECODE, gatt.getDevice());
						mDevice = gatt.getDevice();

						retryCount = 0;
					} else {
						// Discovery could not be started, so the link is torn down instead of
						// retried.
						disconnect();
						closeGatt();
					}
				} else if ((newState != BluetoothProfile.STATE_CONNECTING) && (BluetoothAdapter.getDefaultAdapter().getState() != BluetoothAdapter.STATE_OFF)) {
					scheduleRetry(gatt.getDevice());
				}
			} else if (status == 133) {
				// A retry connect is in flight, so this status is handled like a connect and
				// discovery is attempted; otherwise a retry is queued after 100 ms.
				if (connecting) {
					isDiscovered = gatt.discoverServices();
					if (isDiscovered) {
						sendEvent(PTTBluetoothManager.BT_MSG_EVENT_BLE_STATECHANGE_CONNECTED, PTTBluetoothManager.BT_MSG_EVENT_BLE_SEECODE, gatt.getDevice());
						mDevice = gatt.getDevice();
						retryCount = 0;
					} else {
						scheduleRetry(gatt.getDevice());
					}
				} else {
					scheduleRetryAfter(gatt.getDevice(), 100);
				}
			} else {
				// Every other status schedules an immediate retry.
				scheduleRetry(gatt.getDevice());
			}

			FileLogger.write("OS", "onConnectionStateChange()", "BTConnect", "status=" + status, "newState=" + newState, "DiscoveredServices=" + isDiscovered);
		}

		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			Log.d(TAG, "onDescriptorWrite: callback ");

			if (status == BluetoothGatt.GATT_SUCCESS) {
				Log.d(TAG, "onDescriptorWrite: Success");
				// readCharacteristic returns false without reading if the characteristic lacks the
				// read property.
				readCharacteristic(characteristics.get(0));
			}

		}

		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			Logger.debug(TAG, "onServicesDiscovered Start");
			boolean isConnected = false;

			// A failed discovery sends no event at all.
			if (status == BluetoothGatt.GATT_SUCCESS) {
				gattService = gatt.getService(mainServiceUuid);
				if (gattService != null) {
					Logger.debug(TAG,"mGattService getCharacteristic List = " + gattService.getCharacteristics().toString());

					// isConnected is true only if the descriptor write was queued; completion
					// arrives later in onDescriptorWrite.
					addServices();
					isConnected = enableNotifications();
					Log.d(TAG, " connected " + isConnected);
				}

				if (isConnected) {
					sendEvent(PTTBluetoothManager.BT_MSG_EVENT_CONNECTED, gatt.getDevice());
					mDevice = gatt.getDevice();

					Logger.debug(TAG, "Connected Start");
				} else {
					sendEvent(PTTBluetoothManager.BT_MSG_EVENT_DISCONNECTED, gatt.getDevice());
				}
			}
		}
	};
	private int retryCount = 0;
	/**
	 * Message 1000 runs a retry and message 2000 closes the connection; both carry the
	 * BluetoothDevice in obj.
	 */
	Handler retryHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Logger.debug(PTTBluetoothBLESeeCode.class.getSimpleName(), "retryHandler msg.what=" + msg.what + ", msg.obj=" + msg.obj);

			switch (msg.what) {
				case 1000:
					BluetoothDevice bluetoothDevice = (BluetoothDevice) msg.obj;
					boolean gattConnect = false;
					Logger.debug(PTTBluetoothBLESeeCode.class.getSimpleName(), "retryHandler currentRetryCount=" + retryCount + ", mDevice=" + mDevice + ", bluetoothDevice=" + bluetoothDevice + ", mGatt=" + gatt);

					// A retry runs only while fewer than five have been made and both gatt and
					// mDevice are set. For example, with retryCount 4 the fifth attempt runs, and
					// with 5 it gives up. Because disconnect() nulls mDevice, retries queued after
					// a disconnect also give up.
					if (5 > retryCount && gatt != null && mDevice != null) {
						retryCount++;

						sendEvent(PTTBluetoothManager.BT_MSG_EVENT_BLE_STATECHANGE_DISCONNECTED, 2, bluetoothDevice);
						// Reconnects the existing gatt object rather than opening a new one, so
						// the callback identity check still passes.
						gattConnect = gatt.connect();
						Logger.debug(PTTBluetoothBLESeeCode.class.getSimpleName(),"retryHandler mGatt.connect gattConnect=" + gattConnect);
						if (gattConnect) {
							connecting = true;
							sendEvent(PTTBluetoothManager.BT_MSG_EVENT_BLE_STATECHANGE_CONNECTED, PTTBluetoothManager.BT_MSG_EVENT_BLE_SEECODE, 23, bluetoothDevice);
							mDevice = bluetoothDevice;
						} else {
							disconnect();
							closeGatt();
							sendEvent(PTTBluetoothManager.BT_MSG_EVENT_DISCONNECTED, bluetoothDevice);
						}

					} else {
						disconnect();
						closeGatt();
						sendEvent(PTTBluetoothManager.BT_MSG_EVENT_DISCONNECTED, bluetoothDevice);
					}

					FileLogger.write("OS", "Connection Retry", "SeeCode", "retry", "currentRetryCount=" + retryCount, "mGatt=" + gatt, "mDevice=" + mDevice, "gattConnect=" + gattConnect);

					break;
				case 2000:
					BluetoothDevice blueDevice = (BluetoothDevice) msg.obj;

					// Closes the connection unconditionally and reports a disconnect.
					disconnect();
					closeGatt();

					sendEvent(PTTBluetoothManager.BT_MSG_EVENT_DISCONNECTED, blueDevice);

					FileLogger.write("OS", "Connection Close", "SeeCode", "connection close");

					break;
			}
		}
	};

	/**
	 * True as soon as a gatt exists and mDevice is set; neither discovery nor notifications need
	 * to have finished.
	 */
	public boolean isConnected() {
		return gatt != null && mDevice != null;
	}

	public boolean isConnecting() {
		return gatt != null && mDevice != null;
	}

	/**
	 * bluetooth 모듈 초기화 작업
	 */
	public PTTBluetoothBLESeeCode() {
		// These are inherited settings; the retry handler here enforces its own limit of five.
		isBLE = true;
		connectionTimeout = 6000;
		connectionRetryMaxCount = 3;
	}

	@ Override
	public synchronized boolean connect(BluetoothDevice device) {
		disconnect();
		closeGatt();

		if (BluetoothAdapter.getDefaultAdapter() != null && BluetoothAdapter.getDefaultAdapter().isDiscovering()) {
			BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
		}

		gatt = device.connectGatt(context, false, gattCallback);
		return false;
	};

	/**
	 * Cancels pending retry and close messages and resets the retry state. The gatt stays open, so
	 * callers follow it with closeGatt(). Returns whether a gatt existed.
	 */
	public boolean disconnect() {
		Log.d(TAG, "disconnect: mDevice : " + mDevice);
		retryHandler.removeMessages(1000);
		retryHandler.removeMessages(2000);
		retryCount = 0;
		connecting = false;
		if (gatt != null) {
			gatt.disconnect();
			mDevice = null;
			return true;
		} else
			return false;
	}

	/**
	 * Returns null while a retry is pending or running, so callers see no device until discovery
	 * resets retryCount.
	 */
	public BluetoothDevice getConnectedDevice() {
		if (retryCount > 0)
			return null;
		else
			return mDevice;
	}

	public void bluetoothSpeakerOn() {
	}

	public void bluetoothSpeakerOff() {
	}

	private void scheduleMessage(int msgType, Object object, int delayMillis) {
		Message msg = Message.obtain();
		msg.what = msgType;
		msg.obj = object;
		retryHandler.sendMessageDelayed(msg, delayMillis);
	}

	private void scheduleRetry(BluetoothDevice bluetoothDevice) {
		scheduleRetryAfter(bluetoothDevice, 0);
	}

	/**
	 * Clearing connecting first means a status of 133 before the retry runs takes the
	 * delayed-retry path.
	 */
	private void scheduleRetryAfter(BluetoothDevice bluetoothDevice, int delayMillis) {
		connecting = false;
		scheduleMessage(1000, bluetoothDevice, delayMillis);
	}

	private boolean readCharacteristic(BluetoothGattCharacteristic characteristic) {
		if (gatt == null)
			return false;

		if (characteristic == null)
			return false;

		if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) == 0) {
			Log.d(TAG, "readCharacteristic: Don't Support READ Property ");
			return false;
		}

		return gatt.readCharacteristic(characteristic);
	}

	/**
	 * Notify is preferred when the characteristic supports both notify and indicate. Returns true
	 * only if the descriptor write was started; all failure paths log and return false.
	 */
	private boolean setNotificationOrIndicate(BluetoothGattCharacteristic characteristic) {
		if (gatt == null) {
			Log.d(TAG, "setNotificationOrIndicate: mGatt is null  Fail ");
		} else {
			if (characteristic == null) {
				Log.d(TAG, "setNotificationOrIndicate: Characteristic is Null Fail ");
			} else if (((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) == 0) && ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) == 0)) {
				Log.d(TAG, "setNotificationOrIndicate: Don't Support NOTIFY/INDICATE Property ");
			} else {
				BluetoothGattDescriptor clientConfig = characteristic.getDescriptor(clientConfigDescriptorUuid);
				if (clientConfig == null) {
					Log.d(TAG, "setNotificationOrIndicate: Descriptor is Null fail ");
				} else {
					byte[] value = null;

					if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0)
						value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE;
					else if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0)
						value = BluetoothGattDescriptor.ENABLE_INDICATION_VALUE;

					if (!clientConfig.setValue(value)) {
						Log.d(TAG, "setNotificationOrIndicate: setValue is False ");
						return false;
					} else {
						return gatt.writeDescriptor(clientConfig);
					}
				}
			}
		}

		return false;
	}

	/**
	 * Nulling the static field makes later callbacks from the closed object fail the identity
	 * check.
	 */
	private void closeGatt() {
		if (gatt == null)
			return;

		gatt.close();
		gatt = null;

	}

	private void addServices() {
		Log.d(TAG, "addServices: Start");
		// Cleared first so repeated discoveries do not append duplicates; getCharacteristic may
		// still store null if the characteristic is absent.
		characteristics.clear();
		characteristics.add(gattService.getCharacteristic(notifyCharacteristicUuid));
		Log.d(TAG, "addServices: " + gattService.getCharacteristics().toString());
		Log.d(TAG, "addServices: " + gattService.getIncludedServices().toString());
		Log.d(TAG, "addServices: " + gattService.getUuid().toString());

	}

	/**
	 * setCharacteristicNotification only enables local delivery; the device sends notifications
	 * once the descriptor write succeeds, so that write's result is returned.
	 */
	private boolean enableNotifications() {
		if (!characteristics.isEmpty()) {
			boolean check = gatt.setCharacteristicNotification(characteristics.get(0), true);
			Log.d(TAG, "setCharacteristicNotification : " + check);
			Log.d(TAG, "setOptions: desc " + characteristics.get(0).getDescriptors().toString());
			return setNotificationOrIndicate(characteristics.get(0));
		}
		return false;
	}
}
