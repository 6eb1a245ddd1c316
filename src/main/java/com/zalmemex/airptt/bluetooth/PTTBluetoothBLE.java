/*
 * Talks to a BLE PTT device over GATT and turns its notifications into button events. connect
 * opens a GATT client whose callback drives a fixed chain: connection, service discovery, a write
 * to the mode characteristic, a read-back of that characteristic, then notifications on the lock
 * characteristic. After that, lock value changes arrive as press and release events. Each step
 * starts the next from inside the callback, and any failed step closes the GATT and posts a
 * disconnected event through the base handler. The gatt and mDevice fields are shared by connect,
 * close and the callback, and together decide isConnected.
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

import com.zalmemex.airptt.util.FileLogger;
import com.zalmemex.airptt.util.MemoryDumpUtil;
import com.zalmemex.tblock.android.util.Logger;

import java.util.UUID;

@TargetApi(Build.VERSION_CODES.KITKAT)
public class PTTBluetoothBLE extends PTTBluetooth {
	
	public static final String BLE_CODA_WHEEL = "CODAWheel";
	public static final String BLE_CODA_CLICK = "CODAClick";
	public static final String BLE_CODA_S = "CODA S";
	/**
	 * The same three name constants as one array, in declaration order.
	 */
	public static final String[] BLE_DEVICE_ARRAY = { BLE_CODA_WHEEL, BLE_CODA_CLICK, BLE_CODA_S };
	
	/**
	 * Mode service and characteristic: setup writes the mode value here and then reads it back to
	 * check it.
	 */
	UUID modeServiceUuid = UUID.fromString("2320AE58-8394-4652-95F7-0A872AC0958F");
    UUID modeCharacteristicUuid = UUID.fromString("481DE929-8D4C-4D9E-A574-772A73E63977");
    /**
     * Lock service and characteristic: once setup finishes, its notifications carry the button
     * state.
     */
    UUID lockServiceUuid = UUID.fromString("89A8591D-BB19-485B-9F59-58492BC33E24");
    UUID lockCharacteristicUuid = UUID.fromString("894C8042-E841-461C-A5C9-5A73D25DB08E");
    /**
     * Descriptor on the lock characteristic that is written with ENABLE_NOTIFICATION_VALUE so the
     * device starts sending changes.
     */
    UUID clientConfigDescriptorUuid = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	/**
	 * Marks this link as BLE and raises the timeout and retry limits above the base values of 2000
	 * and 2.
	 */
	public PTTBluetoothBLE() {
        this.isBLE = true;
        this.connectionTimeout = 6000;
        this.connectionRetryMaxCount = 3;
	}

    /**
     * Current GATT client: connect sets it, close nulls it, and callbacks compare against it to
     * spot an older connection.
     */
    private BluetoothGatt gatt = null;
    // Events sent to the handler: 1 = connected, 2 = connection failed, 21 = connecting,
    // 10 / 11 = lock switch state reported by the headset
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {

        // Checks status before newState, so a failure status ends the link whatever the new state
        // is.
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            Logger.debug(getClass().getSimpleName(), "onConnectionStateChange gatt=" + gatt + ", status=" + status + ", newState=" + newState);
            boolean isService = false;
            if (BluetoothGatt.GATT_SUCCESS == status) {
                if (BluetoothProfile.STATE_CONNECTED == newState) {
                    // Service discovery continues in onServicesDiscovered. The intermediate
                    // BLE_STATECHANGE_CONNECTED event (arg1 BT_MSG_EVENT_BLE_CODA) and mDevice are
                    // set only if discovery actually started, so isConnected turns true before the
                    // mode handshake finishes.
                    isService = gatt.discoverServices();
                    if (isService) {
                        sendEvent(PTTBluetoothManager.BT_MSG_EVENT_BLE_STATECHANGE_CONNECTED, PTTBluetoothManager.BT_MSG_EVENT_BLE_CODA, gatt.getDevice());
                        mDevice = gatt.getDevice();
                    } else {
                        Logger.error(getClass().getSimpleName(), "onConnectionStateChange discoverServices return false");
                        disconnect();
                        close();
                        sendEvent(PTTBluetoothManager.BT_MSG_EVENT_DISCONNECTED, gatt.getDevice());
                    }
                } else if (BluetoothProfile.STATE_DISCONNECTED == newState) {
                    // A disconnect from a GATT other than the current one belongs to a replaced
                    // connection, so that GATT is only closed; the current link stays and no event
                    // is posted.
                    if (gatt != PTTBluetoothBLE.this.gatt) {
                        gatt.close();
                    } else {
                        disconnect();
                        close();
                        sendEvent(PTTBluetoothManager.BT_MSG_EVENT_DISCONNECTED, gatt.getDevice());
                    }
                }
            } else {
                // Any non-success status counts as a lost link: disconnect, release the GATT, then
                // report DISCONNECTED.
                disconnect();
                close();
                sendEvent(PTTBluetoothManager.BT_MSG_EVENT_DISCONNECTED, gatt.getDevice());
            }
            // Every state change is also written to the file log with its status, its new state
            // and whether discovery started.
            FileLogger.write("OS", "onConnectionStateChange()", "BTConnect", "onConnectionStateChange", "status=" + status, "newState=" + newState,
                    "DiscoveredServices=" + isService);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            Logger.debug(getClass().getSimpleName(), "onServicesDiscovered gatt=" + gatt + ", status=" + status);
            boolean isCompatibleMode = false;
            // A successful discovery moves the chain on by writing the mode value; if that write
            // cannot be queued, the link is dropped.
            if (BluetoothGatt.GATT_SUCCESS == status) {
                isCompatibleMode = enableCompatibleAppMode(gatt);
                if (!isCompatibleMode) {
                    disconnect();
                    close();
                    sendEvent(PTTBluetoothManager.BT_MSG_EVENT_DISCONNECTED, gatt.getDevice());
                }
            } else {
                disconnect();
                close();
                sendEvent(PTTBluetoothManager.BT_MSG_EVENT_DISCONNECTED, gatt.getDevice());
            }
            FileLogger.write("OS", "onServicesDiscovered()", "BTConnect", "onServicesDiscovered", "status=" + status,
                    "isCompatibleMode=" + isCompatibleMode);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            Logger.debug(getClass().getSimpleName(), "onCharacteristicRead mGatt=" + PTTBluetoothBLE.this.gatt + ", gatt=" + gatt + ", characteristic=" + characteristic + ", status=" + status);
            Logger.debug(getClass().getSimpleName(), "onCharacteristicRead characteristic.getUuid()=" + characteristic.getUuid());
            int readSize = 0;
            byte[] readBuffer = null;
            // This is the read-back queued by onCharacteristicWrite after the mode value was
            // written.
            if (0 == modeCharacteristicUuid.compareTo(characteristic.getUuid())) {
                if (BluetoothGatt.GATT_SUCCESS == status) {
                    readBuffer = characteristic.getValue();
                    readSize = readBuffer.length;
                    Logger.debug(getClass().getSimpleName(), "onCharacteristicRead readSize=" + readSize + ", readBuffer=" + readBuffer);
                    MemoryDumpUtil.dump(readBuffer, 0, readSize);
                    // Setup goes on only if the first byte equals the 9 that
                    // enableCompatibleAppMode wrote. For example, a value of {9, 0, ...}
                    // continues, while {0, ...} or an empty value closes the link.
                    if (readBuffer.length > 0 && 9 == readBuffer[0]) {
                        BluetoothGattCharacteristic gattCharacteristic = getLockCharacteristicSettings(gatt);
                        if (gattCharacteristic != null) {
                            // Both the local notification switch and the remote descriptor write
                            // are needed for lock changes to reach onCharacteristicChanged.
                            // CONNECTED is posted as soon as the write is queued, without waiting
                            // for onDescriptorWrite.
                            gatt.setCharacteristicNotification(gattCharacteristic, true);
                            BluetoothGattDescriptor clientConfig = gattCharacteristic.getDescriptor(clientConfigDescriptorUuid);
                            clientConfig.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                            gatt.writeDescriptor(clientConfig);
                            sendEvent(PTTBluetoothManager.BT_MSG_EVENT_CONNECTED, gatt.getDevice());
                            mDevice = gatt.getDevice();
                        } else {
                            // A missing lock characteristic, a wrong first byte or a failed read
                            // each end setup: the GATT is released and DISCONNECTED is posted.
                            close();
                            sendEvent(PTTBluetoothManager.BT_MSG_EVENT_DISCONNECTED, gatt.getDevice());
                        }
                    } else {
                        close();
                        sendEvent(PTTBluetoothManager.BT_MSG_EVENT_DISCONNECTED, gatt.getDevice());
                    }
                } else {
                    close();
                    sendEvent(PTTBluetoothManager.BT_MSG_EVENT_DISCONNECTED, gatt.getDevice());
                }
            } else if (0 == lockCharacteristicUuid.compareTo(characteristic.getUuid())) {
                if (BluetoothGatt.GATT_SUCCESS == status) {
                    readBuffer = characteristic.getValue();
                    readSize = readBuffer.length;
                    Logger.debug(getClass().getSimpleName(), "onCharacteristicRead readSize=" + readSize + ", readBuffer=" + readBuffer);
                    MemoryDumpUtil.dump(readBuffer, 0, readSize);
                    sendEvent(PTTBluetoothManager.BT_MSG_EVENT_CONNECTED, gatt.getDevice());
                    mDevice = gatt.getDevice();
                } else {
                    close();
                    sendEvent(PTTBluetoothManager.BT_MSG_EVENT_DISCONNECTED, gatt.getDevice());
                }
            }
            FileLogger.write("OS", "onCharacteristicRead()", "BTConnect", "onCharacteristicRead", "status=" + status, "readSize=" + readSize, "buffer[0]="
                    + MemoryDumpUtil.dumpString(readBuffer, 0, 1));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            Logger.debug(getClass().getSimpleName(), "onCharacteristicWrite mGatt=" + PTTBluetoothBLE.this.gatt + ", gatt=" + gatt + ", characteristic=" + characteristic + ", status="
                    + status);
            Logger.debug(getClass().getSimpleName(), "onCharacteristicWrite characteristic.getUuid()=" + characteristic.getUuid());
            int readSize = 0;
            byte[] readBuffer = null;
            boolean isRead = false;
            // Once the mode write finishes, the same characteristic is read back so
            // onCharacteristicRead can check the stored value.
            if (0 == modeCharacteristicUuid.compareTo(characteristic.getUuid())) {
                if (BluetoothGatt.GATT_SUCCESS == status) {
                    readBuffer = characteristic.getValue();
                    readSize = readBuffer.length;
                    Logger.debug(getClass().getSimpleName(), "onCharacteristicWrite readSize=" + readSize + ", readBuffer=" + readBuffer);
                    MemoryDumpUtil.dump(readBuffer, 0, readSize);
                    BluetoothGattCharacteristic gattCharacteristic = getModeCharacteristicSettings(gatt);
                    if (gattCharacteristic != null) {
                        isRead = gatt.readCharacteristic(gattCharacteristic);
                    }
                    Logger.debug(getClass().getSimpleName(), "onCharacteristicWrite isRead=" + isRead);
                    if (!isRead) {
                        close();
                        sendEvent(PTTBluetoothManager.BT_MSG_EVENT_DISCONNECTED, gatt.getDevice());
                    }
                } else {
                    close();
                    sendEvent(PTTBluetoothManager.BT_MSG_EVENT_DISCONNECTED, gatt.getDevice());
                }
            } else if (0 == lockCharacteristicUuid.compareTo(characteristic.getUuid())) {
                if (BluetoothGatt.GATT_SUCCESS == status) {
                    BluetoothGattCharacteristic gattCharacteristic = getModeCharacteristicSettings(gatt);
                    if (gattCharacteristic != null) {
                        isRead = gatt.readCharacteristic(gattCharacteristic);
                    }
                    Logger.debug(getClass().getSimpleName(), "onCharacteristicWrite isRead=" + isRead);
                    if (!isRead) {
                        close();
                        sendEvent(PTTBluetoothManager.BT_MSG_EVENT_DISCONNECTED, gatt.getDevice());
                    }
                } else {
                    close();
                    sendEvent(PTTBluetoothManager.BT_MSG_EVENT_DISCONNECTED, gatt.getDevice());
                }
            }
            FileLogger.write("OS", "onCharacteristicWrite()", "BTConnect", "onCharacteristicWrite", "status=" + status, "readSize=" + readSize, "isRead="
                    + isRead);
            super.onCharacteristicWrite(gatt, characteristic, status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            Logger.debug(getClass().getSimpleName(), "onCharacteristicChanged mGatt=" + PTTBluetoothBLE.this.gatt + ", gatt=" + gatt + ", characteristic=" + characteristic);
            Logger.debug(getClass().getSimpleName(), "onCharacteristicChanged characteristic.getUuid()=" + characteristic.getUuid());
            int readSize = 0;
            byte[] readBuffer = null;
            // Only the lock characteristic produces button events; other notifications are just
            // written to the logs.
            if (0 == lockCharacteristicUuid.compareTo(characteristic.getUuid())) {
                readBuffer = characteristic.getValue();
                readSize = readBuffer.length;
                MemoryDumpUtil.dump(readBuffer, 0, readSize);
                // A first byte of 0 posts BT_MSG_EVENT_BTN_RELEASE and 1 posts
                // BT_MSG_EVENT_BTN_PRESS; for example, {1} is a press. Other values post nothing,
                // and an empty value is only logged.
                if (1 <= readSize) {
                    if (0 == readBuffer[0]) {
                        sendEvent(PTTBluetoothManager.BT_MSG_EVENT_BTN_RELEASE, gatt.getDevice());
                    } else if (1 == readBuffer[0]) {
                        sendEvent(PTTBluetoothManager.BT_MSG_EVENT_BTN_PRESS, gatt.getDevice());
                    }
                } else {
                    Logger.debug(getClass().getSimpleName(), "onCharacteristicChanged read size=" + readSize);
                }
            }
            FileLogger.write("OS", "onCharacteristicChanged()", "BTConnect", "onCharacteristicChanged", "readSize=" + readSize, "buffer[0]="
                    + MemoryDumpUtil.dumpString(readBuffer, 0, 1));
            super.onCharacteristicChanged(gatt, characteristic);
        }

        // This callback and the ones below only log and defer to the default implementation; the
        // setup chain does not wait on any of them.
        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            Logger.debug(getClass().getSimpleName(), "onDescriptorRead gatt=" + gatt + ", descriptor=" + descriptor + ", status=" + status);
            super.onDescriptorRead(gatt, descriptor, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            Logger.debug(getClass().getSimpleName(), "onDescriptorWrite gatt=" + gatt + ", descriptor=" + descriptor + ", status=" + status);
            super.onDescriptorWrite(gatt, descriptor, status);
        }

        @Override
        public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
            Logger.debug(getClass().getSimpleName(), "onReliableWriteCompleted gatt=" + gatt + ", status=" + status);
            super.onReliableWriteCompleted(gatt, status);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            super.onReadRemoteRssi(gatt, rssi, status);
        }
    };

    /**
     * Writes a nine-byte value, 0x09 followed by eight zeros, to the mode characteristic. Returns
     * true only if the write was queued; it returns false when gatt is null, the characteristic is
     * missing or the stack refuses. The result arrives later in onCharacteristicWrite.
     */
    private boolean enableCompatibleAppMode(BluetoothGatt gatt) {
        Logger.debug(getClass().getSimpleName(), "codaCompatibleAppMode gatt=" + gatt);
        boolean isWrite = false;
        if (gatt != null) {
            BluetoothGattCharacteristic gattCharacteristic = getModeCharacteristicSettings(gatt);
            if (gattCharacteristic != null) {
                gattCharacteristic.setValue(new byte[] {
                		0x09,
                		0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 });
                isWrite = gatt.writeCharacteristic(gattCharacteristic);
                Logger.debug(getClass().getSimpleName(), "codaCompatibleAppMode isWrite=" + isWrite);
            } else {
                Logger.error(getClass().getSimpleName(), "codaCompatibleAppMode gattCharacteristic is not found UUID=" + modeCharacteristicUuid);
            }
        }
        FileLogger.write("OS", "codaCompatibleAppMode()", "BTConnect", "CompatibleAppMode", "isWrite=" + isWrite);
        return isWrite;
    }

    /**
     * Starts a connection and returns at once; success or failure is reported through handler
     * events from gattCallback. Any previous GATT is disconnected and closed first so that only
     * one client exists, and an ongoing discovery scan is cancelled before connectGatt.
     * autoConnect false makes this one direct attempt. synchronized keeps concurrent connect calls
     * from overlapping.
     */
    @Override
    public synchronized boolean connect(BluetoothDevice device) {
        Logger.debug(getClass().getSimpleName(), "connect device=" + device);
        boolean result = false;
        try {
            Logger.debug(getClass().getSimpleName(), "connect 111");
            disconnect();
            close();
            if (BluetoothAdapter.getDefaultAdapter() != null && BluetoothAdapter.getDefaultAdapter().isDiscovering()) {
                BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
            }
            gatt = device.connectGatt(context, false, gattCallback);
            Logger.debug(getClass().getSimpleName(), "connect 222");
            if (gatt == null) {
                throw new Exception("connectGatt. gatt is null.");
            }
            Logger.debug(getClass().getSimpleName(), "connect 333");
            Logger.debug(getClass().getSimpleName(), "connect 444 result=" + result);
        } catch (Exception e) {
            Logger.error(getClass().getSimpleName(), "connect Exception device=" + device, e);
            // Reached when device is null or connectGatt returns null; the partial state is
            // released and DISCONNECTED is posted so the owner sees the failure.
            close();
            sendEvent(PTTBluetoothManager.BT_MSG_EVENT_DISCONNECTED, device);
        } finally {
            FileLogger.write("OS", "connect()", "PTTBluetoothBLE", (device != null) ? device.getName() : "none", "result=" + result, "mGatt=" + gatt);
        }
        return result;
    }

    /**
     * Only asks the stack to drop the link and keeps gatt, so close must follow to release it.
     * Returns whether there was a GATT to disconnect.
     */
    @Override
    public boolean disconnect() {
        Logger.debug(getClass().getSimpleName(), "disconnect() mGatt=" + gatt);
		boolean result = false;
		if (gatt != null) {
            gatt.disconnect();
            result = true;
		}
	    return result;
    }

    /**
     * Clears mDevice, then releases and nulls gatt, so isConnected turns false and the next
     * connect starts fresh. A second call only clears mDevice again, and exceptions from the stack
     * are logged, not thrown.
     */
    public void close() {
        Logger.debug(getClass().getSimpleName(), "close start mDevice=" + mDevice + ", mGatt=" + gatt);
        try {
            mDevice = null;
            if (gatt != null) {
                gatt.close();
                gatt = null;
            }
        } catch (Exception e) {
            Logger.error(getClass().getSimpleName(), "close Exception", e);
        }
        Logger.debug(getClass().getSimpleName(), "close end");
    }

    @Override
    public boolean isConnecting() {
        return false;
    }

    /**
     * True from the time a success callback sets mDevice until close clears it; a GATT alone is
     * not enough.
     */
    @Override
    public boolean isConnected() {
        return gatt != null && mDevice != null;
    }
    

    @Override
    public void bluetoothSpeakerOn() {
    }

    @Override
    public void bluetoothSpeakerOff() {
    }
    
    /**
     * Null until a success callback sets mDevice, and null again after close.
     */
    @Override
    public BluetoothDevice getConnectedDevice() {
        return mDevice;
    }
    
    /**
     * Looks up the mode characteristic under its service. Returns null when the service or the
     * characteristic is absent, or when the lookup throws, for example on a null gatt.
     */
    public BluetoothGattCharacteristic getModeCharacteristicSettings(BluetoothGatt gatt) {
        BluetoothGattCharacteristic gattCharacteristic = null;
        try {
            BluetoothGattService gattService = gatt.getService(modeServiceUuid);
            if (gattService != null) {
                gattCharacteristic = gattService.getCharacteristic(modeCharacteristicUuid);
            } else {
                Logger.error(getClass().getSimpleName(), "getModeCharacteristicSettings gattService is not found UUID=" + modeServiceUuid);
            }
        } catch (Exception e) {
            Logger.error(getClass().getSimpleName(), "getModeCharacteristicSettings Exception", e);
        }
        return gattCharacteristic;
    }
    
    /**
     * Same lookup for the lock characteristic, with the same cases that return null.
     */
    public BluetoothGattCharacteristic getLockCharacteristicSettings(BluetoothGatt gatt) {
        BluetoothGattCharacteristic gattCharacteristic = null;
        try {
            BluetoothGattService gattLockService = gatt.getService(lockServiceUuid);
            if (gattLockService != null) {
                gattCharacteristic = gattLockService.getCharacteristic(lockCharacteristicUuid);
            } else {
                Logger.error(getClass().getSimpleName(), "getLockCharacteristicSettings gattLockService is not found UUID=" + lockServiceUuid);
            }
        } catch (Exception e) {
            Logger.error(getClass().getSimpleName(), "getLockCharacteristicSettings Exception", e);
        }
        return gattCharacteristic;
    }
}
