/*
 * Connects to a BLE push-to-talk button through Android GATT, enables notifications on one known
 * characteristic and turns the notified bytes into press and release events. connect() opens a
 * GATT client whose callback object drives the rest: a successful connection starts service
 * discovery, discovery finds the registered profile and writes the notification descriptor, and
 * notifications are mapped to button events. Failed or dropped links go through retryConnect,
 * which posts a message to retryHandler; the handler either calls gatt.connect() again or tears
 * everything down with disconnect() then close(). The gatt field, mDevice, retryCount and
 * gattRetrySucceeded are shared by the public methods, the callback and the handler.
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
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import com.zalmemex.airptt.util.FileLogger;
import com.zalmemex.airptt.util.MemoryDumpUtil;
import com.zalmemex.tblock.android.util.Logger;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * class for PTTService bluetooth operation for BLE Shutter Ball 
 *
 */
@TargetApi(Build.VERSION_CODES.KITKAT)
public class PTTBluetoothBLEShutterBall extends PTTBluetooth {
  /**
   * Name given to the single registered profile and the only entry of BLE_DEVICE_ARRAY.
   */
  public static final String BLE_REMOTE_PTT = "Remote PTT";
  
  public static final String[] BLE_DEVICE_ARRAY = {
    BLE_REMOTE_PTT,
  };
  
  /**
   * Keyed by lowercase service UUID string; onServicesDiscovered lowercases each discovered UUID
   * before lookup, so keys must stay lowercase to match.
   */
  private Map<String, GattProfile> profiles = new ConcurrentHashMap<String, GattProfile>();
  /**
   * Current GATT client, null before connect() and after close(). The callback compares its own
   * gatt argument with this field so that a disconnect from a replaced client is not retried.
   */
  private BluetoothGatt gatt = null;
  /**
   * Set only when retryHandler's gatt.connect() returns true, and cleared by disconnect() and by
   * every retry request; while set, a connected state reported with status 133 is accepted as a
   * real connection.
   */
  private boolean gattRetrySucceeded = false;

   /**
   * return GATT profile
   */
  private GattProfile findProfile(String serviceUUID) {
    // Lookup is exact and case-sensitive, so callers must pass the lowercase UUID form;
    // unregistered UUIDs give null.
    return profiles.containsKey(serviceUUID) == true ? profiles.get(serviceUUID) : null;
  }
  
  public PTTBluetoothBLEShutterBall() {
    super();
    
    // Marks this implementation as Low Energy for the base class.
    isBLE = true;

    // set timeout and max retry count 
    connectionTimeout = 6000;
    connectionRetryMaxCount = 3;
    
    // Only one profile is registered; its characteristic carries the button notifications, and its
    // descriptor UUID is the standard client characteristic configuration descriptor written in
    // onServicesDiscovered.
    profiles.clear();
    GattProfile profile = new GattProfile();
    profile.name                = BLE_REMOTE_PTT;
    profile.serviceUuid         = "6e400001-b5a3-f393-e0a9-e50e24dcca9e";
    profile.characteristicUuid  = "6e400003-b5a3-f393-e0a9-e50e24dcca9e";
    profile.descriptorUuid      = "00002902-0000-1000-8000-00805f9b34fb";
    profiles.put(profile.serviceUuid, profile);
  }

  // <-- LE specific
  /**
   * connect method for BLE
   */
  @Override
  public synchronized boolean connect(BluetoothDevice device) {
    Logger.debug(getClass().getSimpleName(), "connect device=" + device);
    
    boolean result = false;
    try {
      // Tears down any earlier client first, which also cancels queued retry and close messages
      // and resets the retry count, so the new client starts from clean state.
      disconnect();
      close();
      // getDefaultAdapter returns null on hardware without Bluetooth, hence the guard before
      // touching discovery.
      if(BluetoothAdapter.getDefaultAdapter() != null) {
        if(BluetoothAdapter.getDefaultAdapter().isDiscovering()) {
          BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
        }
      }

      Logger.debug(getClass().getSimpleName(), "device.connectGatt");
      // autoConnect is false, so this is a direct connection attempt; the returned client only
      // means the request was made, and the real state arrives later in onConnectionStateChange.
      gatt = device.connectGatt(context, false, gattCallback);
      Logger.debug(getClass().getSimpleName(), "device.connectGatt mGatt=" + gatt);

      if (gatt == null) {
        throw new Exception("connectGatt. gatt is null.");
      }
      
      // true means a client exists, not that the device is connected; mDevice is set only by the
      // callback or the retry handler.
      result = true;
    }
    catch (Exception e) {
      Logger.error(getClass().getSimpleName(), "connect Exception device=" + device, e);
      disconnect();
      close();
      // On failure the client is released, listeners get a plain disconnected event and the method
      // returns false.
      sendEvent(PTTBluetoothManager.BT_MSG_EVENT_DISCONNECTED, device);
    }
    finally {
      FileLogger.write("OS", "connect()", "BTConnect", device != null ? device.getName() : "none", "result=" + result, "mGatt=" + gatt);
    }
    return result;
  }

  @Override
  public boolean disconnect() {
    Logger.debug(getClass().getSimpleName(), "disconnect() mGatt=" + gatt);
    // Message 1000 is a pending reconnect and 2000 a pending close; removing both stops a queued
    // message from acting on the link after an explicit disconnect.
    retryHandler.removeMessages(1000);
    retryHandler.removeMessages(2000);
    
    retryCount = 0;
    gattRetrySucceeded = false;
    
    FileLogger.write("OS", "disconnect()", "BTDisconnect", "mGatt=" + gatt, "mDevice=" + mDevice);
    
    boolean result = false;
    if(gatt != null) {
      // The client object is kept so close() can release it; after disconnect alone gatt stays
      // non-null and isConnected reports false only because mDevice is cleared.
      gatt.disconnect();
      result = true;
      mDevice = null;
    }    
    
    // Returns false when no client exists, and in that case mDevice is left untouched.
    return result;
  }

  public void close() {
    Logger.debug(getClass().getSimpleName(), "close start mDevice=" + mDevice + ", mGatt=" + gatt);
    FileLogger.write("OS", "close()", "BTClose", "mGatt=" + gatt, "mDevice=" + mDevice);
    
    try {
      mDevice = null;          
      if(gatt != null) {
        // After this the field is null, so any later callback from the released client no longer
        // matches it.
        gatt.close();
        gatt = null;
      }
    }
    catch(Exception e) {
      Logger.error(getClass().getSimpleName(), "close Exception", e);
    }
    Logger.debug(getClass().getSimpleName(), "close end");
  }

  @Override
  public boolean isConnected() {
    // Both must be set: gatt exists from connect(), but mDevice is set only after a connection
    // callback or an accepted reconnect, so a pending connection counts as not connected.
    return gatt != null && mDevice != null;
  }
  
  @Override
  public boolean isConnecting() {
    // Connection progress is reported only through events, never through this method.
    return false;
  }
  
  @Override
  public BluetoothDevice getConnectedDevice() {
    Logger.debug(getClass().getSimpleName(), "getConnectedDevice mDevice=" + mDevice + ", currentRetryCount=" + retryCount);
    // Hides the device while a reconnect is under way: retryCount is above zero from the first
    // retry until a connection callback or disconnect() resets it.
    return retryCount > 0 ? null : mDevice;
  }
  
  @Override
  public void bluetoothSpeakerOn() {
    // disable bluetooth speaker option
  }
  
  @Override
  public void bluetoothSpeakerOff() {
    // disable bluetooth speaker option
  }
  // -->
  
  /**
   * ble gatt profile
   */
  class GattProfile {    
    /**
     * Plain holder for one profile; name is descriptive, while the three UUID strings drive
     * discovery and notification setup.
     */
    public String name;
    public String serviceUuid;
    public String characteristicUuid;
    public String descriptorUuid;
  }
  
  /**
   * gatt callback
   */
  private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
      // Kept outside the branches so the final log line records whether discovery was started on
      // any path.
      boolean discoveredServices = false;
      Logger.debug(PTTBluetoothBLEShutterBall.class.getSimpleName(), 
          "onConnectionStateChange gatt=" + gatt + ", status=" + status + ", newState=" + newState);
      
      if (status == BluetoothGatt.GATT_SUCCESS) {
        if (newState == BluetoothGatt.STATE_CONNECTED) {
          // discoverServices only queues discovery, with results in onServicesDiscovered. Only
          // when it is accepted does the link count as up: mDevice is set and the retry budget
          // returns to zero.
          discoveredServices = gatt.discoverServices();
          if (discoveredServices) {
            sendEvent(PTTBluetoothManager.BT_MSG_EVENT_BLE_STATECHANGE_CONNECTED, PTTBluetoothManager.BT_MSG_EVENT_BLE_SHUTTERBALL, gatt.getDevice());
            mDevice = gatt.getDevice();
            retryCount = 0;
          } else {
            Logger.error(PTTBluetoothBLEShutterBall.class.getSimpleName(),
                "onConnectionStateChange discoverServices return false");
            retryConnect(gatt.getDevice());
          }
        }
        else if (newState == BluetoothGatt.STATE_CONNECTING) {
        }
        else if (newState == BluetoothGatt.STATE_DISCONNECTING) {
        }
        else if (newState == BluetoothGatt.STATE_DISCONNECTED) {
          // A disconnect caused by Bluetooth being switched off is not retried.
          if(BluetoothAdapter.getDefaultAdapter().getState() == BluetoothAdapter.STATE_OFF) {
            // do nothing, bluetooth is turned off
          }
          else if (gatt != PTTBluetoothBLEShutterBall.this.gatt) {
            // a gatt replaced by a later connect() is not retried
          }
          else {
            // Unexpected drop of the current client schedules an immediate reconnect; retryHandler
            // reconnects only if gatt and mDevice are still set, so a drop before the first
            // connection ends in teardown.
            retryConnect(gatt.getDevice());
          }
        }
      }
      else if (status == 133) {
        // Status 133 is handled apart from other failures: after a retry whose gatt.connect()
        // returned true, a connected state with this status is treated like success; otherwise a
        // reconnect is scheduled 100 ms later instead of at once.
        Logger.debug(PTTBluetoothBLEShutterBall.class.getSimpleName(),
            "onConnectionStateChange status is 133. isGattConnectionRetrySucess=" + gattRetrySucceeded);
        if(gattRetrySucceeded && newState == BluetoothGatt.STATE_CONNECTED)  {
          discoveredServices = gatt.discoverServices();
          if (discoveredServices) {
            sendEvent(PTTBluetoothManager.BT_MSG_EVENT_BLE_STATECHANGE_CONNECTED, PTTBluetoothManager.BT_MSG_EVENT_BLE_SHUTTERBALL, gatt.getDevice());
            mDevice = gatt.getDevice();
            retryCount = 0;
          } else {
            retryConnect(gatt.getDevice());
          }
        }
        else {
          retryConnectAfter(gatt.getDevice(), 100);
        }
      }
      else {
        // Any other non-success status triggers an immediate reconnect attempt.
        retryConnect(gatt.getDevice());
      }
      
      FileLogger.write("OS", "onConnectionStateChange()", "BTConnect", "onConnectionStateChange", "status=" + status, "newState=" + newState, "DiscoveredServices=" + discoveredServices);
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
      boolean result = false;
      
      Logger.debug(PTTBluetoothBLEShutterBall.class.getSimpleName(), "onServicesDiscovered gatt=" + gatt + ", status=" + status);
      if (status == BluetoothGatt.GATT_SUCCESS) {      
        GattProfile gattProfile = null;
        BluetoothGattService serviceToEnable = null;
        BluetoothGattCharacteristic characteristicToEnable = null;
        
        String serviceUUID = "";
        // Walks services in the order the stack reports them and stops at the first registered
        // profile that also has its characteristic; a profile match without the characteristic
        // keeps searching.
        for (BluetoothGattService gattService : gatt.getServices()) {
          serviceUUID = gattService.getUuid().toString().toLowerCase();
          Logger.debug(PTTBluetoothBLEShutterBall.class.getSimpleName(), "onServicesDiscovered gattService.getUuid=" + serviceUUID);
          
          if ((gattProfile = findProfile(serviceUUID)) != null) {
            if ((characteristicToEnable = gattService.getCharacteristic(UUID.fromString(gattProfile.characteristicUuid))) != null) {
              serviceToEnable = gattService;
              break;
            }
          }
        }
        
        // gattProfile can be non-null from a match whose characteristic was missing, so all three
        // are checked before the discovery is treated as usable.
        if (gattProfile == null || serviceToEnable == null || characteristicToEnable == null) {
          retryConnect(gatt.getDevice());
        }
        else {
          // Property checks and the descriptor listing are diagnostics only and do not change the
          // setup below.
          if (Logger.isDebugEnabled()) {
            boolean isReadable = isReadable(characteristicToEnable);
            Logger.debug(PTTBluetoothBLEShutterBall.class.getSimpleName(), "onServicesDiscovered isReadable=" + isReadable);
            
            boolean isWritable = isWritable(characteristicToEnable);
            Logger.debug(PTTBluetoothBLEShutterBall.class.getSimpleName(), "onServicesDiscovered isWritable=" + isWritable);
            
            boolean isNotiable = isNotificationCharacteristic(characteristicToEnable);
            Logger.debug(PTTBluetoothBLEShutterBall.class.getSimpleName(), "onServicesDiscovered isNotiable=" + isNotiable);
            
            for(BluetoothGattDescriptor descript : characteristicToEnable.getDescriptors()) {
              Logger.debug(PTTBluetoothBLEShutterBall.class.getSimpleName(), "onServicesDiscovered descriptorUUID=" + descript.getUuid().toString());
            }
          }
          
          // Enabling notification locally only routes incoming notifications to
          // onCharacteristicChanged; the device starts sending them once the descriptor below is
          // written with ENABLE_NOTIFICATION_VALUE.
          result = gatt.setCharacteristicNotification(characteristicToEnable, true);
          Logger.debug(PTTBluetoothBLEShutterBall.class.getSimpleName(), "onServicesDiscovered setCharacteristicNotification result=" + result);
                  
          BluetoothGattDescriptor descriptor = characteristicToEnable.getDescriptor(UUID.fromString(gattProfile.descriptorUuid));
          Logger.debug(PTTBluetoothBLEShutterBall.class.getSimpleName(), "onServicesDiscovered descriptor=" + descriptor);
          
          result = descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
          Logger.debug(PTTBluetoothBLEShutterBall.class.getSimpleName(), "onServicesDiscovered setValue result=" + result);
          
          // true means the write was queued; onDescriptorWrite only logs the outcome, so the
          // connected event is sent on queuing.
          result = gatt.writeDescriptor(descriptor);
          Logger.debug(PTTBluetoothBLEShutterBall.class.getSimpleName(), "onServicesDiscovered writeDescriptor result=" + result);
          
          if (result == true) {
            // This full connected event follows the earlier state-change connected event sent from
            // onConnectionStateChange.
            sendEvent(PTTBluetoothManager.BT_MSG_EVENT_CONNECTED, gatt.getDevice());
            mDevice = gatt.getDevice();
          } else {
            retryConnect(gatt.getDevice());
          }
        }
      }
      else {
        retryConnect(gatt.getDevice());
      }
      FileLogger.write("OS", "onServicesDiscovered()", "BTConnect", "onServicesDiscovered", "status=" + status, "result=" + result);
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
      Logger.debug(PTTBluetoothBLEShutterBall.class.getSimpleName(), "onCharacteristicRead gatt=" + gatt + ", characteristic=" + characteristic + ", status=" + status);

      int readSize = 0;
      if (status == BluetoothGatt.GATT_SUCCESS) {
        // Read results are only logged; a failed status is treated as a broken link and schedules
        // a reconnect.
        byte[] readBuffer = characteristic.getValue();
        readSize = readBuffer.length;
        
        if (Logger.isDebugEnabled()) {
          Logger.debug(PTTBluetoothBLEShutterBall.class.getSimpleName(), "onCharacteristicRead readSize=" + readSize + ", readBuffer=" 
              + MemoryDumpUtil.dumpString(readBuffer, 0, readSize));
        }
      }  else {
        retryConnect(gatt.getDevice());
      }      
      
      FileLogger.write("OS", "onCharacteristicRead()", "BTConnect", "onCharacteristicRead", "status=" + status, "readSize=" + readSize);
      super.onCharacteristicRead(gatt, characteristic, status);
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
      Logger.debug(PTTBluetoothBLEShutterBall.class.getSimpleName(), "onCharacteristicWrite gatt=" + gatt + ", characteristic=" + characteristic + ", status=" + status);
      
      int readSize = 0;
      if (status == BluetoothGatt.GATT_SUCCESS) {
        // As with reads, a successful write is only logged and a failed one schedules a reconnect.
        byte[] readBuffer = characteristic.getValue();
        readSize = readBuffer.length;
                
        if (Logger.isDebugEnabled()) {
          Logger.debug(PTTBluetoothBLEShutterBall.class.getSimpleName(), "onCharacteristicWrite readSize=" + readSize + ", readBuffer=" 
              + MemoryDumpUtil.dumpString(readBuffer, 0, readSize));
        }
      }  
      else {
        retryConnect(gatt.getDevice());
      }
      
      FileLogger.write("OS", "onCharacteristicWrite()", "BTConnect", "onCharacteristicWrite", "status=" + status, "readSize=" + readSize);
      super.onCharacteristicWrite(gatt, characteristic, status);
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
      Logger.debug(PTTBluetoothBLEShutterBall.class.getSimpleName(), 
          "onCharacteristicChanged mGatt=" + PTTBluetoothBLEShutterBall.this.gatt + ", gatt=" + gatt + ", characteristic=" + characteristic);
      Logger.debug(PTTBluetoothBLEShutterBall.class.getSimpleName(), 
          "onCharacteristicChanged characteristic.getUuid()=" + characteristic.getUuid());
      
      // the first byte of the notified value carries the button state
      byte[] buffer = characteristic.getValue();      
      // A value of length zero is logged below and produces no button event.
      int readSize = buffer.length;      
      
      MemoryDumpUtil.dump(buffer, 0, readSize);
      
      if(1 <= readSize) {
        // Only the first byte is examined: 0x31 sends press, 0x30 sends release, and any other
        // value sends nothing.
        if(0x30 == buffer[0])        // 0x30(48)
          sendEvent(PTTBluetoothManager.BT_MSG_EVENT_BTN_RELEASE, gatt.getDevice());
        else if(0x31 == buffer[0])   // 0x31(49)
          sendEvent(PTTBluetoothManager.BT_MSG_EVENT_BTN_PRESS, gatt.getDevice());
      }
      else {
        Logger.debug(PTTBluetoothBLEShutterBall.class.getSimpleName(), "onCharacteristicChanged read size=" + readSize);
      }
      
      FileLogger.write("OS", "onCharacteristicChanged()", "BTConnect", "onCharacteristicChanged", "readSize=" + readSize, "buffer[0]=" + MemoryDumpUtil.dumpString(buffer, 0, buffer.length));
      super.onCharacteristicChanged(gatt, characteristic);
    }

    @Override
    public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {      
      Logger.debug(PTTBluetoothBLEShutterBall.class.getSimpleName(), "onDescriptorRead gatt=" + gatt + ", descriptor=" + descriptor + ", status=" + status);
      
      int readSize = 0;
      if (status == BluetoothGatt.GATT_SUCCESS) {
        // A failed descriptor read schedules a reconnect, while a successful one is only logged.
        byte[] readBuffer = descriptor.getValue();
        readSize = readBuffer.length;
        
        if (Logger.isDebugEnabled()) {
          Logger.debug(PTTBluetoothBLEShutterBall.class.getSimpleName(), "onDescriptorRead readSize=" + readSize + ", readBuffer=" 
              + MemoryDumpUtil.dumpString(readBuffer, 0, readSize));
        }
      }  else {
        retryConnect(gatt.getDevice());
      }      
      
      FileLogger.write("OS", "onDescriptorRead()", "BTConnect", "onDescriptorRead", "status=" + status, "readSize=" + readSize);
      super.onDescriptorRead(gatt, descriptor, status);
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {      
      Logger.debug(PTTBluetoothBLEShutterBall.class.getSimpleName(), "onDescriptorWrite gatt=" + gatt + ", descriptor=" + descriptor + ", status=" + status);
      // Only logs; a failed descriptor write gets no status check or retry here.
      super.onDescriptorWrite(gatt, descriptor, status);
    }

    @Override
    public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
      Logger.debug(PTTBluetoothBLEShutterBall.class.getSimpleName(), "onReliableWriteCompleted gatt=" + gatt + ", status=" + status);
      // Reliable writes and RSSI reads are never started in this class, so these handlers only
      // log.
      FileLogger.write("OS", "onReliableWriteCompleted()", "BTConnect", "onReliableWriteCompleted", "status=" + status);
      super.onReliableWriteCompleted(gatt, status);
    }

    @Override
    public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
      FileLogger.write("OS", "onReadRemoteRssi()", "BTConnect", "onReadRemoteRssi", "status=" + status + ", rssi=" + rssi);
      super.onReadRemoteRssi(gatt, rssi, status);
    }    
  };

  /**
   * isReadable
   */
  private boolean isReadable(BluetoothGattCharacteristic characteristic) {
    // Tests the READ property bit; used only for the debug log in onServicesDiscovered.
    return (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) != 0;
  }

  /**
   * isWritable
   */
  private boolean isWritable(BluetoothGattCharacteristic characteristic) {
    // True if either acknowledged or unacknowledged writes are supported.
    return (characteristic.getProperties() & (BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) != 0;
  }

  /**
   * isNotificationCharacteristic
   */
  public boolean isNotificationCharacteristic(BluetoothGattCharacteristic characteristic) {
    // Checks only PROPERTY_NOTIFY, so a characteristic that supports indication alone returns
    // false.
    return (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0;
  }
  
  // retry logic
  private int retryCount = 0;
  
  /**
   * send delayed message
   */
  private void sendDelayedMessage(int event, Object obj, int delayMilliseconds) {
    // Message.obtain takes a pooled message; what selects the handler case and obj carries the
    // device.
    Message msg = Message.obtain();
    msg.what = event;                           
    msg.obj = obj;              
    retryHandler.sendMessageDelayed(msg, delayMilliseconds);    
  }
  
  /**
   * retryConnect
   */
  private void retryConnect(BluetoothDevice device) {
    // Immediate reconnect with no delay.
    retryConnectAfter(device, 0);
  }
  
  /**
   * retryConnectAfter
   */
  private void retryConnectAfter(BluetoothDevice device, int delayMilliSeconds) {
    // Clearing the flag first means a status 133 report arriving before the handler runs is not
    // taken as connected. Every retry posts message 1000, which disconnect() can cancel.
    gattRetrySucceeded = false;    
    sendDelayedMessage(1000, device, delayMilliSeconds);
  }
  
  /**
   * retry handler
   */
  Handler retryHandler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      // The no-argument Handler is bound to the Looper of the thread that constructs this object,
      // so retries and closes run on that thread.
      Logger.debug(PTTBluetoothBLEShutterBall.class.getSimpleName(), "retryHandler msg.what=" + msg.what + ", msg.obj=" + msg.obj);
      switch(msg.what) {
      case 1000:
        BluetoothDevice bluetoothDevice = (BluetoothDevice)msg.obj;
        
        Logger.debug(PTTBluetoothBLEShutterBall.class.getSimpleName(), 
            "retryHandler currentRetryCount=" + retryCount + ", mDevice=" + mDevice + ", bluetoothDevice=" + bluetoothDevice + ", mGatt=" + gatt);

        // Allows five attempts: retryCount values 0 through 4 pass and each attempt adds one, so
        // with a count of 5 the sixth request tears the link down. Only a connection callback or
        // disconnect() resets the count.
        boolean retry = (retryCount >= 5) ? false : true;        
        boolean gattConnect = false;
        // A reconnect needs the old client and a device that had connected; if either is missing,
        // as after close() or when the first connection never came up, the link is torn down
        // instead.
        if(retry && gatt != null && mDevice != null) {
          retryCount++;            
          sendEvent(PTTBluetoothManager.BT_MSG_EVENT_BLE_STATECHANGE_DISCONNECTED, PTTBluetoothManager.BT_MSG_EVENT_BLE_SHUTTERBALL, bluetoothDevice);
          
          // Reuses the existing client instead of creating a new one; true only means the request
          // was accepted.
          gattConnect = gatt.connect(); 
          Logger.debug(PTTBluetoothBLEShutterBall.class.getSimpleName(), "retryHandler mGatt.connect gattConnect=" + gattConnect);
          
          if(gattConnect) {
            // mark the retry as connected so that a later status 133 is treated as connected
            gattRetrySucceeded = true;

            // Listeners hear of the reconnect at once and mDevice is restored, though
            // getConnectedDevice still returns null until a connection callback resets retryCount.
            sendEvent(PTTBluetoothManager.BT_MSG_EVENT_BLE_STATECHANGE_CONNECTED, PTTBluetoothManager.BT_MSG_EVENT_BLE_SHUTTERBALL, PTTBluetoothManager.BT_MSG_EVENT_BLE_SHUTTERBALL_RE_CONNECT, bluetoothDevice);
            mDevice = bluetoothDevice;
          }
          else {
            // A refused reconnect ends like an exhausted retry budget: full teardown and a plain
            // disconnected event.
            disconnect();
            close();
            sendEvent(PTTBluetoothManager.BT_MSG_EVENT_DISCONNECTED, bluetoothDevice);
          }
        }
        else {
          disconnect();
          close();
          sendEvent(PTTBluetoothManager.BT_MSG_EVENT_DISCONNECTED, bluetoothDevice);
        }                    
        FileLogger.write("OS", "Connection Retry", "ShutterBall", "retry", "currentRetryCount=" + retryCount, "mGatt=" + gatt, "mDevice=" + mDevice, "gattConnect=" + gattConnect);
        break;
        
      // Closes the link and reports disconnection for the device carried in the message;
      // disconnect() also drops any other queued 1000 or 2000 messages.
      case 2000:
        BluetoothDevice deviceToClose = (BluetoothDevice)msg.obj;
        disconnect();
        close();        
        sendEvent(PTTBluetoothManager.BT_MSG_EVENT_DISCONNECTED, deviceToClose);
        FileLogger.write("OS", "Connection Close", "ShutterBall", "connection close");
        break;
      }
    }
  };
}
