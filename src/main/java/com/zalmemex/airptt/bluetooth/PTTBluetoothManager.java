/*
 * Manages one push-to-talk Bluetooth button connection at a time. It picks a PTTBluetooth subtype
 * by matching the device name against built-in and provisioned model lists, starts the connect on
 * a worker thread, and turns the Handler messages that subtype posts back into
 * OnPTTBluetoothListener callbacks. A single shared instance holds the state that the handler and
 * the public entry points both read and write: the active PTTBluetooth, connectingAddress, the
 * retry counter and the auto-connect scan counter. Each attempt arms a delayed timeout message
 * (31); the handler cancels it on success, or answers it by retrying up to the device's limit and
 * then clearing state. The last connected address and name are kept in SharedPreferences and drive
 * auto-connect, both through BLE scans and through ACL broadcasts, so a Context must be supplied
 * before any of this works.
 */
package com.zalmemex.airptt.bluetooth;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import com.zalmemex.airptt.packet.StmChannelConfig;
import com.zalmemex.airptt.popup.BluetoothSetting;
import com.zalmemex.airptt.service.PlayerService;
import com.zalmemex.airptt.util.FileLogger;
import com.zalmemex.tblock.android.util.Logger;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * 블루투스 연결 관리하는 클래스 ( 퍼블릭 클래스 )
 *
 *  - getInstance() 로 생성된 객체를 재활용해서 사용합니다.
 *  - SPP / BLE 장치 종류에 맞는 PTTBluetooth 객체를 생성하여 연결합니다.
 *  - 저장된 장치 정보로 자동연결(스캔 후 연결)을 시도합니다.
 */
public class PTTBluetoothManager {
    /**
     * Tag passed to FileLogger.write; Logger calls use the class's simple name instead.
     */
    private static final String logTag = "PTTBluetoothManager";

    /**
     * SPP 장치 접근에 사용되는 UUID
     */
    public static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /**
     * Button codes are forwarded unchanged to listener.onButtonPress / onButtonRelease, with the
     * device taken from msg.obj.
     */
    public final static int BT_MSG_EVENT_BTN_PRESS = 10;
    public final static int BT_MSG_EVENT_BTN_RELEASE = 11;
    /**
     * 연결 성공했을때 날려주는 이벤트 메세지
     */
    public final static int BT_MSG_EVENT_CONNECTED = 1;

    /**
     * 연결 끊어졌을때 날려주는 이벤트 메세지
     */
    public final static int BT_MSG_EVENT_DISCONNECTED = 2;

    /**
     * Shutter ball BLE 메세지 이벤트
     */
    public final static int BT_MSG_EVENT_BLE_SHUTTERBALL = 2;
    /**
     * Coda BLE 메세지 이벤트
     */
    public final static int BT_MSG_EVENT_BLE_CODA = 1;
    /**
     * SEECODE 타입의 BLE Bluetooth 를 참조하는 메시지 이벤트
     */
    public final static int BT_MSG_EVENT_BLE_SEECODE = 4;
    /**
     * Aina BLE Bluetooth 를 참조하는 메시지 이벤트
     */
    public final static int BT_MSG_EVENT_BLE_Aina = 3;

    public final static int BT_MSG_CONNECT = 20;

    /**
     * For these two codes the handler branches on msg.arg1. For connected, the branches are 1,
     * then 2 or 4, then 3. For disconnected, only 2 or 4 reach the listener.
     */
    public final static int BT_MSG_EVENT_BLE_STATECHANGE_CONNECTED = 21;
    public final static int BT_MSG_EVENT_BLE_STATECHANGE_DISCONNECTED = 22;

    /**
     * Compared against msg.arg2, not msg.what: a state-change-connected message whose arg2 equals
     * this value also fires onConnecting.
     */
    public final static int BT_MSG_EVENT_BLE_SHUTTERBALL_RE_CONNECT = 23;

    public final static int BT_MSG_CONNECTION_RETRY = 30;


    /**
     * 로컬 컨텍스트 -> 외부에서 만들어둔 context 사용하기 위해 필요
     */
    private Context context = null;

    /**
     * 연결에 사용될 실제 블루투스 객체
     */
    private PTTBluetooth bluetooth = null;
    /**
     * App 에서 필요한 블루투스 이벤트를 받을 수 있는 이벤트 리스너 (연결성공 / 연결실패 / 블루투스 버튼 눌림 등 App 에서 필요한 이벤트 메소드)
     */
    private OnPTTBluetoothListener listener = null;
    /**
     *  현재 연결중인 mac address
     */
    private String connectingAddress = "";
    /**
     * 현재 연결시도중인 실제 device 객체
     */
    private BluetoothDevice connectingDevice = null;

    /**
     * Retries used by the current attempt, checked against bluetooth.connectionRetryMaxCount in
     * requestRetry. It is reset to 0 on BT_MSG_EVENT_CONNECTED, on state-change arg1 == 1 and in
     * bluetoothDisconnect. Retries go through connectBluetooth2 directly, so the count survives
     * across them.
     */
    private int retryCount = 0;

    /**
     * 현재 이 클래스에서는 사용되지 않는 리스트
     */
    public static HashMap<String, String[]> BLE_DEVICE_LIST = new HashMap<String, String[]>();

    /**
     * 블루투스 이벤트 처리 handler
     * (31 : 연결 타임아웃, 100 : BLE 스캔 시작)
     */
    Handler bluetoothEventHandler = new Handler(){
        // Runs on the Looper the Handler was bound to when the singleton was built. Every message,
        // including those posted by PTTBluetooth subtypes and by worker threads, is serialized
        // here, so the connection state changes in one place.
        @Override
        public void handleMessage(Message msg) {
            Logger.debug(PTTBluetoothManager.class.getSimpleName(), "bluetoothEventHandler msg.what=" + msg.what + ", msg.obj=" + msg.obj
                    +", msg.arg1=" + msg.arg1 + ", msg.arg2=" + msg.arg2);

            // msg.obj is cast before the switch, so every message sent to this handler must carry
            // a BluetoothDevice or null; any other object throws ClassCastException here.
            BluetoothDevice bluetoothDevice = (BluetoothDevice)msg.obj;

            switch(msg.what){
                // Success path. It clears the in-progress markers, cancels the pending timeout so
                // case 31 cannot later tear down a live link, and resets retries. Then it persists
                // the address and name that auto-connect looks up later. The device must be
                // non-null here because getAddress is called on it.
                case BT_MSG_EVENT_CONNECTED:
                    Logger.debug(PTTBluetoothManager.class.getSimpleName(), "BT_MSG_EVENT_CONNECTED bluetoothDevice=" + bluetoothDevice);

                    connectingAddress = "";
                    connectingDevice = null;
                    bluetoothEventHandler.removeMessages(31);
                    retryCount = 0;

                    saveConnectedBluetoothDeviceAddress(bluetoothDevice.getAddress());
                    saveConnectedBluetoothDeviceName(bluetoothDevice.getName());

                    if(listener != null)
                        listener.onConnected(bluetoothDevice);

                    break;

                case BT_MSG_EVENT_BTN_PRESS:
                    Logger.debug(PTTBluetoothManager.class.getSimpleName(), "BT_MSG_EVENT_BTN_PRESS");
                    if(listener != null)
                        listener.onButtonPress(bluetoothDevice);
                    break;

                case BT_MSG_EVENT_BTN_RELEASE:
                    Logger.debug(PTTBluetoothManager.class.getSimpleName(), "BT_MSG_EVENT_BTN_RELEASE");
                    if(listener != null)
                        listener.onButtonRelease(bluetoothDevice);
                    break;

                // Posted by the connectBluetooth2 worker only when autoConnectBLEDevice is true,
                // which means for first attempts and not for retries.
                case 3: // connecting
                    Logger.debug(PTTBluetoothManager.class.getSimpleName(), "BT_MSG_EVENT_CONNECTING bluetoothDevice=" + bluetoothDevice);
                    if(listener != null)
                        listener.onConnecting(bluetoothDevice);
                    break;

                // arg1 == 1 restarts the timeout window. Any pending 31 is removed and a new one
                // is posted 10,000 ms out, then connectingAddress is set so isConnecting() reports
                // true. If no later state change removes that message, case 31 retries or gives
                // up.
                case BT_MSG_EVENT_BLE_STATECHANGE_CONNECTED:
                    Logger.debug(PTTBluetoothManager.class.getSimpleName(), "BT_MSG_EVENT_BLE_STATECHANGE_CONNECTED bluetoothDevice=" + bluetoothDevice);
                    // msg.arg1 : BLE 장치 상태값
                    if(1 == msg.arg1)
                    {
                        connectingAddress = "";
                        bluetoothEventHandler.removeMessages(31);
                        retryCount = 0;

                        sendDelayedEvent(31, 10*1000, bluetoothDevice);

                        connectingAddress = bluetoothDevice.getAddress();
                    }
                    else if(2 == msg.arg1
                            || 4 == msg.arg1
                    )
                    {
                        // For arg1 2 or 4 the timeout is cancelled and the device stays marked as
                        // in progress. onConnecting fires only for the re-connect marker in arg2.
                        bluetoothEventHandler.removeMessages(31);

                        connectingAddress = bluetoothDevice.getAddress();

                        if(BT_MSG_EVENT_BLE_SHUTTERBALL_RE_CONNECT == msg.arg2 && listener != null)
                            listener.onConnecting(bluetoothDevice);
                    }
                    else if(3 == msg.arg1)
                    {
                        // arg1 == 3 only cancels the timeout and marks the address, without any
                        // listener callback.
                        bluetoothEventHandler.removeMessages(31);

                        connectingAddress = bluetoothDevice.getAddress();
                    }
                    break;

                case BT_MSG_EVENT_BLE_STATECHANGE_DISCONNECTED:
                    Logger.debug(PTTBluetoothManager.class.getSimpleName(), "BT_MSG_EVENT_BLE_STATECHANGE_DISCONNECTED bluetoothDevice=" + bluetoothDevice);
                    // Other arg1 values are ignored, so the listener hears about a BLE state drop
                    // only for 2 or 4.
                    if(2 == msg.arg1
                            || 4 == msg.arg1)
                    {
                        if(listener != null)
                            listener.onDisconnected(bluetoothDevice);
                    }

                    break;

                case BT_MSG_EVENT_DISCONNECTED:
                    Logger.debug(PTTBluetoothManager.class.getSimpleName(), "BT_MSG_EVENT_DISCONNECTED bluetoothDevice=" + bluetoothDevice);

                    if(bluetoothDevice != null)
                        Logger.debug(PTTBluetoothManager.class.getSimpleName(), "BT_MSG_EVENT_DISCONNECTED 11 connectingBluetoothAddress=" + connectingAddress+", getAddress="+bluetoothDevice.getAddress());

                    // The timeout is cancelled first so that a pending 31 cannot start a second,
                    // competing retry or teardown for the same drop.
                    bluetoothEventHandler.removeMessages(31);

                    // Both support checks return false for a null device, so getAddress below is
                    // reached only with a real device. If the dropped device is the saved one, it
                    // is re-marked as connecting, so the following check treats the drop as a
                    // failed attempt and retries instead of only reporting it.
                    if(isSupportedBluetoothBLEShutterBall(context, bluetoothDevice)
                            || isSupportedBluetoothBLESeeCode(context, bluetoothDevice)
                    )
                    {
                        String connectedDeviceAddress = loadConnectedBluetoothDeviceAddress();
                        Logger.debug(PTTBluetoothManager.class.getSimpleName(), "BT_MSG_EVENT_DISCONNECTED connectedDeviceAddress=" + connectedDeviceAddress);
                        if(connectedDeviceAddress != null && connectedDeviceAddress.equals(bluetoothDevice.getAddress()))
                        {
                            connectingAddress = connectedDeviceAddress;
                        }
                    }

                    if(bluetoothDevice != null)
                        Logger.debug(PTTBluetoothManager.class.getSimpleName(), "BT_MSG_EVENT_DISCONNECTED 22 connectingBluetoothAddress=" + connectingAddress+", getAddress="+bluetoothDevice.getAddress());

                    // A drop of the device being connected goes through requestRetry. Once retries
                    // run out, state is cleared, the PTTBluetooth is torn down, and the listener
                    // gets onDisconnected plus onReConnectionBluetoothScanning(2). The saved
                    // device is kept on this path.
                    if(bluetoothDevice != null
                            && connectingAddress.equals(bluetoothDevice.getAddress()))
                    {
                        if(requestRetry(bluetoothDevice)) {

                        } else {
                            connectingAddress = "";
                            connectingDevice = null;
                            bluetoothDisconnect();

                            if(listener != null) {
                                listener.onDisconnected(bluetoothDevice);
                                listener.onReConnectionBluetoothScanning(2);
                            }
                        }
                    }
                    else {
                        // Any other drop only updates the notification, and only when a listener
                        // exists and PlayerService.isBleNoti is set. It is cancelled when no
                        // device is saved any more, otherwise replaced with a disconnected
                        // message.
                        if(listener != null && PlayerService.isBleNoti) {
                            if(loadConnectedBluetoothDeviceAddress().isEmpty()) {
                                PlayerService.instance.mNotificationManager.cancel(PlayerService.NOTI_BLE);
                            } else {
                                PlayerService.instance.updateNotification("블루투스 장치 연결 끊김", PlayerService.NOTI_BLE);
                            }
                        }
                        if(listener != null)
                            listener.onDisconnected(bluetoothDevice);
                    }
                    break;

                // Fires only if nothing cancelled it and connectingAddress still equals this
                // device. A stale timeout for another address does nothing. When retries are
                // exhausted, the saved device is erased as well, unlike the disconnect path, so
                // auto-connect will not target it again.
                case 31: // connection timeout
                    Logger.debug(PTTBluetoothManager.class.getSimpleName(), "BT_MSG_CONNECTION_TIMEOUT connectingBluetoothAddress=" + connectingAddress);
                    if(bluetoothDevice != null
                            && connectingAddress.equals(bluetoothDevice.getAddress()))
                    {
                        if(requestRetry(bluetoothDevice)) {

                        } else {
                            clearSavedDevice();
                            connectingAddress = "";
                            connectingDevice = null;
                            bluetoothDisconnect();

                            if(listener != null)
                                listener.onReConnectionBluetoothScanning(2);
                        }
                    }
                    break;

                // The counter is incremented here, before each scan starts.
                // onBluetoothScanFinished compares it to maxAutoConnectScanCount, so it counts
                // scans started. scanListener is registered again each time, so the scanner always
                // reports back to this manager.
                case 100: // start BLE scan
                    FileLogger.write("IT", FileLogger.getClassMethodName(logTag, Thread.currentThread()), "startBlueoothBLEScan()", "autoConnectBluetoothScan autoConnectBluetoothScanCurrentCount=" + autoConnectScanCount);
                    autoConnectScanCount++;
                    PTTBluetoothScanner.getInstance().setOnPTTBluetoothScanListener(scanListener);
                    PTTBluetoothScanner.getInstance().startBluetoothBLEScan();

                    break;

                default:
                    break;
            }
        }
    };

    /**
     * 지정한 시간 후에 핸들러로 이벤트 메시지를 보냅니다.
     * @param what
     * @param delayedMillis
     * @param device
     */
    private void sendDelayedEvent(int what, int delayedMillis, final BluetoothDevice device) {
        // A pooled Message is taken with Message.obtain, and only what and obj are set; arg1 and
        // arg2 stay 0. Delayed messages can be cancelled by code with removeMessages, which is how
        // timeout 31 is withdrawn.
        Logger.debug(getClass().getSimpleName(), "sendBluetoothListenerEvent what="+what+", delayMillis="+delayedMillis+", device="+device);

        Message msg = Message.obtain();
        msg.what = what;
        msg.obj = device;
        bluetoothEventHandler.sendMessageDelayed(msg, delayedMillis);
    }

    /**
     * A zero delay still queues the message, so the handler runs it later on its own thread, never
     * inline in the caller.
     */
    private void sendEvent(int what, final BluetoothDevice device) {
        sendDelayedEvent(what, 0, device);
    }

    /**
     * 자동연결 시도 부분
     * 저장된 장치 주소와 일치하는 장치(파라메터로 받은 장치 또는 페어링된 장치)에 연결을 시도합니다.
     * @param selectDevice
     * @param aclConnected
     */
    private void autoConnectBluetoothDevice(BluetoothDevice selectDevice, boolean aclConnected) {
        // aclConnected is only logged. With a null selectDevice, the saved address is looked up
        // among paired supported devices. With a device given, it is used only if its address
        // equals the saved one. The connect is skipped while an attempt is marked in progress or a
        // PTTBluetooth already reports a connected device.
        Logger.debug(getClass().getSimpleName(), "autoConnectBluetoothDevice selectDevice="+selectDevice+", aclConnected="+aclConnected);

        // case of with null, find last connected(saved) device
        String deviceAddress = loadConnectedBluetoothDeviceAddress();
        Logger.debug(getClass().getSimpleName(), "autoConnectBluetoothDevice deviceAddress="+deviceAddress);
        // With no saved address, nothing happens; auto-connect needs a prior successful
        // connection.
        if(deviceAddress != null && deviceAddress.length() > 0)
        {
            // find bluetooth device
            BluetoothDevice findDevice = null;

            if(selectDevice == null)
            {
                List<BluetoothDevice> pairedDeviceList = getPairedBluetoothDevices(context);
                for(BluetoothDevice device : pairedDeviceList)
                {
                    if(device.getAddress().equals(deviceAddress))
                    {
                        findDevice = device;
                        break;
                    }
                }

                // getPairedBluetoothDevices returns only bonded devices matching the BLE or SPP
                // model lists. A saved device absent from that filtered list has its address and
                // name erased here, and later auto-connect attempts stop finding it.
                if(findDevice == null)
                {
                    // remove saved address of unpaired bluetooth

                    saveConnectedBluetoothDeviceAddress("");
                    saveConnectedBluetoothDeviceName("");
                    Logger.debug(getClass().getSimpleName(), "autoConnectBluetoothDevice remove deviceAddress="+deviceAddress);
                }
            }
            else
            {
                if(selectDevice.getAddress().equals(deviceAddress))
                {
                    findDevice = selectDevice;
                }
            }
            Logger.debug(getClass().getSimpleName(), "autoConnectBluetoothDevice findDevice="+findDevice);

            // connect to selected bluetooth device
            if(findDevice != null)
            {
                Logger.debug(getClass().getSimpleName(), "autoConnectBluetoothDevice connectingBluetoothAddress="+connectingAddress);

                if(isConnecting() == false)
                {
                    boolean isConnected = isConnectedBluetooth();
                    FileLogger.write("IT", FileLogger.getClassMethodName(logTag, Thread.currentThread()),
                            "isConnected=" + isConnected);

                    if(isConnected == false)
                    {
                        // The 500 ms delay is handed to the worker thread, which sleeps before
                        // marking the attempt and connecting.
                        boolean requestResult = requestBluetoothOn2(findDevice, 500);

                        Logger.debug(getClass().getSimpleName(), "autoConnectBluetoothDevice requestBluetoothOn request="+requestResult);
                    }
                }
                else
                {
                    Logger.debug(getClass().getSimpleName(), "autoConnectBluetoothDevice connectingBluetoothAddress is not empty!!!!");
                }
            }
        }
    }

    /**
     * 선택된 블루투스 장치 주소를 저장함
     * @param address
     */
    private void saveConnectedBluetoothDeviceAddress(String address) {
        // commit() writes synchronously. Any exception, including the one raised when no context
        // has been set yet, is logged and swallowed, so the save silently does nothing in that
        // case.
        try {
            SharedPreferences pref = context.getSharedPreferences("SHARED_PREF_BLUETOOTH", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            editor.putString("bluetooth_device_address", address);
            editor.commit();
        } catch (Exception e) {
            Logger.error(getClass().getSimpleName(), "saveConnectedBluetoothDeviceAddress Exception", e);
        }
    }

    /**
     * 기존 연결을 끊고 새 블루투스 객체를 생성하여 연결을 시도합니다.
     * @param bluetoothDevice : 연결하려는 블루투스장치 BluetoothDevice 객체
     * @param sleepTime : 연결시도까지 기다려줄 sleep Time.
     * @return 시도한 상황의 Boolean 값.
     */
    private boolean requestBluetoothOn2(BluetoothDevice bluetoothDevice, int sleepTime) {
        // Returns true once a worker thread has been started, not once the link is up. The outcome
        // arrives later as handler messages. If no model list matches, bluetooth stays null and
        // false is returned with nothing started.
        Logger.debug(getClass().getSimpleName(), "requestBluetoothOn() device=" + bluetoothDevice + ", sleepTime=" + sleepTime + ", connectingBluetoothAddress=" + connectingAddress);

        boolean result = false;

        // Teardown must come before createBluetooth because bluetoothDisconnect nulls the
        // bluetooth field. In the other order it would disconnect and drop the new object. The
        // teardown may also report onDisconnected for lastConnectDevice.
        bluetoothDisconnect();

        bluetooth = createBluetooth(bluetoothDevice);

        if (bluetooth != null) {
            Logger.debug(getClass().getSimpleName(), "connectBluetooth() bluetooth.isConnected()=" + bluetooth.isConnected());
            if (!bluetooth.isConnected()) {
                result = connectBluetooth2(bluetoothDevice, sleepTime, true);
            }
        }

        Logger.debug(getClass().getSimpleName(), "requestBluetoothOn() result=" + result);

        return result;
    }

    /**
     * 실제 connect() 함수를 호출하는 부분.
     * Thread 로 생성시켜서 sleepTime 만큼 지연시켜서 connect 함수를 호출한다.
     * @param bluetoothDevice : 연결할 블루투스장치의 BluetoothDevice 객체
     * @param sleepTime : Thread 로 생성시켜서 기다릴 Time ( connect 함수 호출시간 )
     * @param autoConnectBLEDevice : true 인 경우 연결중 이벤트를 보냅니다.
     * @return 연결 시도 여부
     */
    private boolean connectBluetooth2(final BluetoothDevice bluetoothDevice, final int sleepTime, final boolean autoConnectBLEDevice) {
        // Only the thread start is synchronous. lastConnectDevice is set on the calling thread
        // right after start() and cleared at the top of the worker's run after the sleep.
        // bluetoothDisconnect reports onDisconnected for it only while it is non-null.
        boolean isConnecting = false;

        FileLogger.write("IT", FileLogger.getClassMethodName(logTag, Thread.currentThread()),
                "bluetoothDevice.getName()=" + bluetoothDevice.getName(),
                "bluetoothDevice.getAddress()=" + bluetoothDevice.getAddress(),
                "isConnecting= " + autoConnectBLEDevice,
                "bluetooth=" + bluetooth);

        if (bluetooth != null && !bluetooth.isConnected()) {
            Thread connectThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // An interrupt during the sleep is only printed; the worker carries on and
                    // connects anyway.
                    if(sleepTime > 0) {
                        try {
                            Thread.sleep(sleepTime);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    lastConnectDevice = null;
                    boolean isConnecting = false;

                    // The field is checked again because another call may have replaced or nulled
                    // the PTTBluetooth during the sleep.
                    if(bluetooth != null && !bluetooth.isConnected()) {

                        // requestBluetoothOn2 passes true and requestRetry passes false, so the
                        // listener gets onConnecting once per attempt and not once per retry.
                        if(autoConnectBLEDevice)
                            sendEvent(3, bluetoothDevice); // connecting

                        // connection timeout
                        sendDelayedEvent(31, bluetooth.connectionTimeout, bluetoothDevice);

                        // From here isConnecting() is true. The handler's disconnect and timeout
                        // cases act only when the device address equals this value.
                        connectingAddress = bluetoothDevice.getAddress();
                        connectingDevice = bluetoothDevice;

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                            // A wearable-headset device goes through the headset profile proxy,
                            // which calls connect later only if the proxy lists the device as
                            // connected. Other devices call connect directly unless the object is
                            // already connecting. Either result is only logged; failures surface
                            // through timeout 31.
                            if (isBluetoothHeadsetDevice(bluetoothDevice)) {
                                isConnecting = connectHeadsetProfile(bluetoothDevice, sleepTime);
                            } else {
                                if (bluetooth != null && !bluetooth.isConnecting()) {
                                    isConnecting = bluetooth.connect(bluetoothDevice);
                                }
                            }
                        } else {
                            if (bluetooth != null && !bluetooth.isConnecting()) {
                                isConnecting = bluetooth.connect(bluetoothDevice);
                            }
                        }

                        FileLogger.write("IT", FileLogger.getClassMethodName(logTag, Thread.currentThread()),
                                "BTRequestConnect", bluetoothDevice != null ? bluetoothDevice.getName() : "none",
                                "result=" + isConnecting);

                        Logger.debug(getClass().getSimpleName(), "connectBluetooth() isConnecting=" + isConnecting);
                    }
                    else {
                        Logger.debug(getClass().getSimpleName(), "connectBluetooth() connected is true");
                    }
                }
            });
            connectThread.start();
            isConnecting = true;
            lastConnectDevice = bluetoothDevice;
        }
        return isConnecting;
    }

    /**
     * 기기가 블루투스 LE 지원하는 기기인지에 대한 여부를 반환.
     */
    private static boolean isBluetoothLeSupported(Context context)
    {
        // A null context or PackageManager counts as unsupported, so every BLE model check fails
        // until a context is set.
        boolean result = true;
        if (context == null || context.getPackageManager() == null)
            return false;

        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE) ) {
            result = false;
        }

        return result;
    }

    /**
     * 주어진 BLE 블루투스 장치가 기기에서 지원하는 기종인지에 대한 여부 반환 함수
     * @param context
     * @param bluetoothDevice
     * @return
     */
    private boolean isSupportedDeviceBLE(Context context, BluetoothDevice bluetoothDevice)
    {
        // A device matches when its name contains any entry of PTTBluetoothBLE.BLE_DEVICE_ARRAY,
        // or failing that any provisioned bleModels entry. For example, with bleModels holding
        // "PTT", a device named "XPTT-01" matches. Unnamed devices and phones without the BLE
        // feature never match.
        boolean isSupported = false;
        if(bluetoothDevice != null
                && bluetoothDevice.getName() != null
                && isBluetoothLeSupported(context))
        {
            for(String deviceModel : PTTBluetoothBLE.BLE_DEVICE_ARRAY)
            {
                if(bluetoothDevice.getName().contains(deviceModel)) {
                    isSupported = true;
                    break;
                }
            }
            if(isSupported == false)
            {
                if(bleModels != null
                        && bleModels.size() > 0)
                {
                    for(String deviceModel : bleModels)
                    {
                        if(bluetoothDevice.getName().contains(deviceModel))
                        {
                            isSupported = true;
                            break;
                        }
                    }
                }
            }
        }

        Logger.debug(PTTBluetoothManager.class.getSimpleName(), "isSupportedDeviceBLE result=" + isSupported);
        return isSupported;
    }

    /**
     * 장치 종류에 맞는 PTTBluetooth 객체를 생성합니다.
     * @param bluetoothDevice
     * @return
     */
    private PTTBluetooth createBluetooth(BluetoothDevice bluetoothDevice)
    {
        // The first match wins, in this order: generic BLE, ShutterBall, SeeCode, SPP, Aina. A
        // name contained in both the BLE and the SPP lists becomes PTTBluetoothBLE. Attaching the
        // handler is what lets the new object report connect, drop and button events back to this
        // manager.
        PTTBluetooth bluetooth = null;

        if(isSupportedDeviceBLE(context, bluetoothDevice))
        {
            bluetooth = new PTTBluetoothBLE();
        }
        else if(isSupportedBluetoothBLEShutterBall(context, bluetoothDevice))
        {
            bluetooth = new PTTBluetoothBLEShutterBall();
        }
        else if(isSupportedBluetoothBLESeeCode(context, bluetoothDevice))
        {
            bluetooth = new PTTBluetoothBLESeeCode();
        }
        else if(isSupportedDeviceSPP(context, bluetoothDevice))
        {
            bluetooth = new PTTBluetoothSPP();
        }
        else if(isSupportedBluetoothBLEAina(context, bluetoothDevice))
        {
            bluetooth = new PTTBluetoothBLEAina();
        }

        if(bluetooth != null)
        {
            bluetooth.setBluetoothEventHandler(bluetoothEventHandler);
        }

        Logger.debug(getClass().getSimpleName(), "createBluetooth bluetooth=" + bluetooth);

        return bluetooth;
    }

    /**
     * device 별 별명 명칭 (없으면 장치명)
     * @param bluetoothDevice
     * @return
     */
    public String getDeviceAliasName(BluetoothDevice bluetoothDevice) {
        // getAliasName is reached by reflection. getMethod throws instead of returning null when
        // it is absent, and the catch leaves the alias empty. The finally block then falls back to
        // getName(). With a null device, getClass throws, the catch logs it, and the finally block
        // keeps the empty string, so "" is returned.
        String aliasName = "";

        try {
            Method method = bluetoothDevice.getClass().getMethod("getAliasName");
            if(method != null) {
                aliasName = (String)method.invoke(bluetoothDevice);
            }
        } catch(Exception e) {
            Logger.error(getClass().getSimpleName(), "BluetoothDevice alias name is null", e);
        } finally {
            if(aliasName == null || aliasName.isEmpty()) {
                if(bluetoothDevice != null) {
                    aliasName = bluetoothDevice.getName();
                }
            }
        }

        return aliasName;
    }

    /**
     * 블루투스 장치명 저장하는 부분
     * @param name
     */
    private void saveConnectedBluetoothDeviceName(String name) {
        // Stored under the same preference file as the address. A null name from getName() is
        // handed to putString as is.
        try {
            SharedPreferences pref = context.getSharedPreferences("SHARED_PREF_BLUETOOTH", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            editor.putString("bluetooth_device_name", name);
            editor.commit();
        } catch (Exception e) {
            Logger.error(getClass().getSimpleName(), "saveConnectedBluetoothDeviceAddress Exception", e);
        }
    }

    /**
     * 블루투스 연결 끊어주는 부분
     * 블루투스 장치 연결에 필요한 정보들 클린시켜주는 부분도 있으므로 꼭 필요한 부분
     * @return
     */
    private boolean bluetoothDisconnect() {
        // This is the only place that releases the active PTTBluetooth. It clears the headset
        // listener's selected device so a late profile callback cannot connect, cancels timeout 31
        // and resets retries. connectingAddress is not touched; callers clear it themselves where
        // needed. It returns false when there was no active object.
        Logger.debug(PTTBluetoothManager.class.getSimpleName(), "bluetoothDisconnect");
        boolean disconnect  = false;

        FileLogger.write("IT", FileLogger.getClassMethodName(logTag, Thread.currentThread()),
                "PlayerService.onDisconnected(), bluetooth=" + bluetooth);

        if(headsetServiceListener != null)
        {
            headsetServiceListener.setSelectDevice(null, 0);
        }
        bluetoothEventHandler.removeMessages(31);
        retryCount = 0;

        if(bluetooth != null) {
            disconnect = bluetooth.disconnect();
            bluetooth = null;

            if(lastConnectDevice != null && listener != null) {
                FileLogger.write("IT", FileLogger.getClassMethodName(logTag, Thread.currentThread()),
                        "PlayerService.onDisconnected()");

                listener.onDisconnected(lastConnectDevice);
            }
        }
        return disconnect;
    }

    /**
     * 헤드셋 프로파일을 통해 연결을 시도합니다.
     * @param bluetoothDevice
     * @param sleepTime
     * @return
     */
    private boolean connectHeadsetProfile(BluetoothDevice bluetoothDevice, int sleepTime)
    {
        // Runs only while the phone's HEADSET profile is connected; otherwise it returns false and
        // nothing connects until timeout 31 triggers a retry. True means the proxy bind started,
        // and the actual connect happens later in onServiceConnected. A fresh listener per attempt
        // carries the selected device into that callback.
        boolean result = false;

        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

        if (adapter != null && isHeadsetConnected())
        {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            {
                try {
                    if(headsetServiceListener != null)
                        headsetServiceListener = null;

                    headsetServiceListener = new HeadsetServiceListener();
                    (headsetServiceListener).setSelectDevice(bluetoothDevice, sleepTime);
                    result = adapter.getProfileProxy(context, headsetServiceListener, BluetoothProfile.HEADSET);
                } catch (Exception e) {
                    Logger.error(getClass().getSimpleName(), "HeadsetServiceListener Exception", e);
                }
            }
        }
        Logger.debug(getClass().getSimpleName(), "HeadsetServiceListener result="+result+", mContext="+context);

        return result;
    }

    /**
     * SPP 타입의 블루투스 장치 기기지원여부 반환
     * @param context
     * @param bluetoothDevice
     * @return
     */
    private boolean isSupportedDeviceSPP(Context context, BluetoothDevice bluetoothDevice)
    {
        // Same name matching as the BLE check, using PTTBluetoothSPP.SPP_DEVICE_ARRAY then
        // sppModels. It skips the BLE feature check, so SPP devices match on phones without BLE
        // and even while no context is set.
        boolean isSupported = false;

        if(bluetoothDevice != null
                && bluetoothDevice.getName() != null)
        {
            for(String deviceModel : PTTBluetoothSPP.SPP_DEVICE_ARRAY)
            {
                if(bluetoothDevice.getName().contains(deviceModel)) {
                    isSupported = true;
                    break;
                }
            }
            if(isSupported == false)
            {
                if(sppModels != null
                        && sppModels.size() > 0)
                {
                    for(String deviceModel : sppModels)
                    {
                        if(bluetoothDevice.getName().contains(deviceModel))
                        {
                            isSupported = true;
                            break;
                        }
                    }
                }
            }
        }

        Logger.debug(PTTBluetoothManager.class.getSimpleName(), "isSupportedDeviceSPP result=" + isSupported);
        return isSupported;
    }


    /**
     * 자동연결 스캔 최대 횟수 / 현재 횟수 / 자동연결 스캔중인 장치 주소
     */
    private int maxAutoConnectScanCount = 3;
    /**
     * autoConnectScanCount counts scans started and is reset to 0 only when a scan finds the saved
     * device. autoConnectScanningAddress is non-null while an auto-connect cycle runs, which is
     * what isAutoConnectBluetoothScanning reports.
     */
    private int autoConnectScanCount = 0;
    private String autoConnectScanningAddress = null;

    /**
     * 핸들러에 BLE 스캔 시작(100)을 요청합니다.
     */
    private void startAutoConnectScan() {
        // The scan is requested through the handler (code 100), so it starts on the handler
        // thread, where the counter is incremented.
        sendEvent(100, null);
    }

    /**
     * Receives each auto-connect scan's results. It decides between connecting, scanning again, or
     * giving up and erasing the saved device.
     */
    private OnPTTBluetoothScanListener scanListener = new OnPTTBluetoothScanListener() {

        @Override
        public void onBluetoothScanFinished(List<BluetoothDevice> bluetoothDeviceList) {

            // The saved address is looked for first among paired supported devices. Failing that,
            // it is looked for among scan results matching the ShutterBall, SeeCode or Aina lists.
            // A match clears the scanning flag, reports onReConnectionBluetoothScanning(1) and
            // connects through autoConnectBluetoothDevice, which re-checks that the address equals
            // the saved one.
            FileLogger.write("IT", FileLogger.getClassMethodName(logTag, Thread.currentThread()),
                    "begin", "bluetoothDeviceList.size=" + bluetoothDeviceList.size());

            String savedDeviceAddress = "";
            BluetoothDevice findDevice = null;

            try {
                savedDeviceAddress = loadConnectedBluetoothDeviceAddress();
                if(savedDeviceAddress != null && savedDeviceAddress.isEmpty() == false) {

                    BluetoothDevice matchDevice = null;

                    List<BluetoothDevice> pairedDeviceList = getPairedBluetoothDevices(context);
                    for(BluetoothDevice pairedDevice : pairedDeviceList)
                    {
                        if(pairedDevice.getAddress().equals(savedDeviceAddress)) {
                            matchDevice = pairedDevice;
                            break;
                        }
                    }

                    // not paired, find in scan result
                    if(matchDevice == null) {
                        // The BLE devices that are not paired (Shutter ball, SeeCode, Aina) are
                        // searched in the scan result. The paired list above holds just the BLE
                        // and SPP models that getPairedBluetoothDevices returns.
                        for(BluetoothDevice bluetoothDevice : bluetoothDeviceList) {
                            if(getInstance().isSupportedBluetoothBLEShutterBall(context, bluetoothDevice)
                                    || getInstance().isSupportedBluetoothBLESeeCode(context, bluetoothDevice)
                                    || getInstance().isSupportedBluetoothBLEAina(context, bluetoothDevice)) {
                                Logger.debug(PTTBluetoothManager.class.getSimpleName(), "onBluetoothScanFinished bluetoothDevice="+bluetoothDevice.getName()+", address="+bluetoothDevice.getAddress());
                                if(savedDeviceAddress.equals(bluetoothDevice.getAddress())) {
                                    matchDevice = bluetoothDevice;
                                    break;
                                }
                            }
                        }
                    }
                    findDevice = matchDevice;

                    Logger.debug(PTTBluetoothManager.class.getSimpleName(), "onBluetoothScanFinished findDevice="+findDevice);

                    if(findDevice != null) {
                        autoConnectScanningAddress = null;
                        if(listener != null)
                            listener.onReConnectionBluetoothScanning(1);

                        autoConnectBluetoothDevice(findDevice, false);
                        // The counter is reset only after a match, so the next auto-connect cycle
                        // again gets the full number of scans.
                        autoConnectScanCount = 0;
                    } else {
                        // With max 3 and a count starting at 0: scan one makes the count 1 and
                        // rescans, scan two makes it 2 and rescans, and scan three makes it 3.
                        // Since 3 < 3 is false, the cycle reports 2 and erases the saved device.
                        if(autoConnectScanCount < maxAutoConnectScanCount) {
                            startAutoConnectScan();
                        } else {
                            autoConnectScanningAddress = null;

                            if(listener != null)
                                listener.onReConnectionBluetoothScanning(2);

                            // After this, autoConnectBluetoothDeviceAll finds no saved address and
                            // does nothing until a new connection succeeds and saves one.
                            clearSavedDevice();
                        }
                    }
                } else {
                    // With no saved address, scanning stops at once and the listener gets the
                    // give-up code 2.
                    autoConnectScanningAddress = null;
                    if(listener != null)
                        listener.onReConnectionBluetoothScanning(2);
                }
            } catch (SecurityException e) {

            } catch (Exception e) {
                Logger.error(PTTBluetoothManager.class.getSimpleName(), "onBluetoothScanFinished Exception", e);
            }


            FileLogger.write("IT", FileLogger.getClassMethodName(logTag, Thread.currentThread()),
                    "end", "savedDeviceAddress=" + savedDeviceAddress
                    + ", findDevice=" + findDevice
                    + ", autoConnectBluetoothScanCurrentCount=" + autoConnectScanCount);
        }

        @Override
        public void onBluetoothScanResult(BluetoothDevice bluetoothDevice) {
            // Individual scan results are only logged; matching happens after the scan finishes.
            Logger.debug(BluetoothSetting.class.getSimpleName(), "onBluetoothScanResult bluetoothDevice="+bluetoothDevice.getName());

        }
    };

    /**
     * 연결오류등으로 재연결시도할때 사용될 함수. (재연결 횟수 제한 둬서 retry 시키는 부분)
     * @param bluetoothDevice
     * @return
     */
    private boolean requestRetry(BluetoothDevice bluetoothDevice)
    {
        // A retry happens only when the device is the one being connected, a PTTBluetooth exists
        // and is not connected, and retryCount is below connectionRetryMaxCount. With a limit of
        // 2, failures one and two raise the count to 1 and 2 and retry; failure three finds 2 > 2
        // false and returns false. Retries reuse the same object and wait 500 ms each.
        Logger.debug(PTTBluetoothManager.class.getSimpleName(), "requestRetry currentRetryCount="+retryCount);

        boolean retry = false;
        if(bluetoothDevice != null)
        {
            Logger.debug(PTTBluetoothManager.class.getSimpleName(), "requestRetry connectingBluetoothAddress="+connectingAddress + ", bluetoothDevice.getAddress()="+bluetoothDevice.getAddress());

            if(connectingAddress.equals(bluetoothDevice.getAddress()))
            {
                if(bluetooth != null && bluetooth.isConnected() == false
                        && bluetooth.connectionRetryMaxCount > retryCount)
                {
                    retryCount++;
                    // autoConnectBLEDevice is false, so no second onConnecting. connectBluetooth2
                    // posts a fresh timeout for the retry.
                    retry = connectBluetooth2(bluetoothDevice, 500, false);
                }
            }
        }

        Logger.debug(getClass().getSimpleName(), "requestRetry currentRetryCount="+retryCount + ", isRetrying="+retry);

        return retry;
    }

    /**
     * 저장된 블루투스 장치의 address 정보
     * @return
     */
    private String loadConnectedBluetoothDeviceAddress() {
        // Returns "" when nothing is saved or the read throws, such as before a context is set.
        // Callers treat an empty result as no saved device.
        String result = "";
        try {
            SharedPreferences pref = context.getSharedPreferences("SHARED_PREF_BLUETOOTH", Context.MODE_PRIVATE);
            result = pref.getString("bluetooth_device_address", "");
        } catch (Exception e) {
            Logger.error(getClass().getSimpleName(), "loadConnectedBluetoothDeviceAddress Exception", e);
        }
        return result;
    }

    /**
     * 디바이스 클래스수치로 블루투스 해드셋장치인지에 대한 여부 반환함수
     * @param bluetoothDevice
     * @return
     */
    private static boolean isBluetoothHeadsetDevice(BluetoothDevice bluetoothDevice) {
        // Only the wearable-headset device class counts. Other audio classes, and devices with no
        // BluetoothClass, take the direct connect path.
        boolean isBluetoothHeadset = false;

        if(bluetoothDevice != null && bluetoothDevice.getBluetoothClass() != null
                && BluetoothClass.Device.AUDIO_VIDEO_WEARABLE_HEADSET == bluetoothDevice.getBluetoothClass().getDeviceClass()) {
            isBluetoothHeadset = true;
        }

        Logger.debug(PTTBluetoothManager.class.getSimpleName(), "isBluetoothHeadsetDevice device="+bluetoothDevice+", result="+isBluetoothHeadset);
        return isBluetoothHeadset;
    }

    /**
     * 저장된 장치 정보를 지웁니다.
     */
    private void clearSavedDevice() {
        // Both keys become empty, which every auto-connect path reads as no saved device.
        saveConnectedBluetoothDeviceAddress("");
        saveConnectedBluetoothDeviceName("");
    }

    /**
     * 헤드셋 프로파일이 연결되어 있는지 여부 반환
     * @return
     */
    private boolean isHeadsetConnected() {
        // Only the HEADSET profile state decides; A2DP is read for the log alone. Below API 14, or
        // without an adapter, it returns false and the headset path never connects.
        boolean isConnected = false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && BluetoothAdapter.getDefaultAdapter() != null)
        {
            int headset = BluetoothAdapter.getDefaultAdapter().getProfileConnectionState(BluetoothProfile.HEADSET);
            int a2dp = BluetoothAdapter.getDefaultAdapter().getProfileConnectionState(BluetoothProfile.A2DP);

            Logger.debug(getClass().getSimpleName(), "isHeadsetConnected HEADSET : " + headset);
            Logger.debug(getClass().getSimpleName(), "isHeadsetConnected A2DP : " + a2dp);

            if (headset == BluetoothProfile.STATE_CONNECTED) {
                isConnected = true;
            }
        }

        return isConnected;
    }


    /**
     * Model names provisioned through setBluetoothPTTModel. They are checked after the built-in
     * arrays and only by the generic BLE and SPP support checks.
     */
    private ArrayList<String> sppModels = new ArrayList<String>();
    private ArrayList<String> bleModels = new ArrayList<String>();


    /*################################################################
    # 생성자
    ################################################################*/
    private PTTBluetoothManager(){
        // The listener exists from construction on API 11 and up so that bluetoothDisconnect can
        // clear its selection. Below that it stays null and both null checks skip it.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        {
            headsetServiceListener = new HeadsetServiceListener();
        }
    }

    /*################################################################
	# 단일 객체 uniqInstance 내부 접근변수
	################################################################*/
    private static PTTBluetoothManager instance = null;

    /*################################################################
	# 단일 객체 uniqInstance 반환
	################################################################*/
    public static PTTBluetoothManager getInstance(){
        // Created lazily on first use. The field initializer builds new Handler(), which binds to
        // the calling thread's Looper and throws without one, so the first getInstance call must
        // come from a Looper thread such as the main thread.
        if(instance == null){
            instance = new PTTBluetoothManager();
        }

        return instance;
    }
    /**
     * Device handed to the most recent connect, used by bluetoothDisconnect to report
     * onDisconnected.
     */
    private BluetoothDevice lastConnectDevice = null;

    /**
     * 블루투스 관련 App 에서 필요한 이벤트를 수신할 리스너 설정
     */
    public void setOnPTTBluetoothListener(OnPTTBluetoothListener listener) {
        // May be null; every callback site checks it, and events are dropped while none is set.
        this.listener = listener;
    }

    /**
     * 헤드셋 프로파일 연결 후 선택된 장치가 연결되어 있으면 connect 를 호출하는 리스너
     */
    private HeadsetServiceListener headsetServiceListener;

    @TargetApi(11)
    private class HeadsetServiceListener implements BluetoothProfile.ServiceListener {
        /**
         * Device and delay carried from connectHeadsetProfile into the asynchronous proxy
         * callback. A null device makes onServiceConnected do nothing.
         */
        private BluetoothDevice selectDevice = null;
        private int sleepTime = 0;

        public void setSelectDevice(BluetoothDevice bluetoothDevice, int i) {
            selectDevice = bluetoothDevice;
            sleepTime = i;
        }

        @Override
        @TargetApi(11)
        public void onServiceConnected(int profile, BluetoothProfile proxy) {
            Logger.debug(getClass().getSimpleName(), "HeadsetServiceListener onServiceConnected profile="+profile+", selectDevice="+selectDevice);

            // Acts only for HEADSET with a selected device. It connects the current PTTBluetooth,
            // read at thread run time, for the proxy device whose address matches and whose state
            // is STATE_CONNECTED. If the device is not yet connected on the headset profile,
            // nothing happens and timeout 31 takes over.
            if (profile == BluetoothProfile.HEADSET && selectDevice != null) {
                Logger.debug(getClass().getSimpleName(), "HeadsetServiceListener onServiceConnected getConnectionState="+proxy.getConnectionState(selectDevice));

                List<BluetoothDevice> devices = proxy
                        .getConnectedDevices();
                for (final BluetoothDevice device : devices) {
                    Logger.debug(getClass().getSimpleName(), "HeadsetServiceListener onServiceConnected profile="+profile+", device=" + device.getName() + ", state=" + proxy.getConnectionState(device));
                    if (selectDevice != null && selectDevice.getAddress().equals(device.getAddress())
                            && BluetoothProfile.STATE_CONNECTED == proxy.getConnectionState(device) ) {

                        Thread connectThread = new Thread(new Runnable() {
                            @Override
                            public void run() {

                                boolean isConnecting = false;

                                if (bluetooth != null && !bluetooth.isConnecting()) {
                                    isConnecting = bluetooth.connect(device);
                                }

                                Logger.debug(getClass().getSimpleName(), "HeadsetServiceListener() isConnecting=" + isConnecting);
                            }
                        });
                        connectThread.start();
                    }
                }
            }

            // The proxy is closed on every callback, matched or not; connectHeadsetProfile opens a
            // new one per attempt.
            BluetoothAdapter.getDefaultAdapter().closeProfileProxy(profile, proxy);
        }

        @Override
        public void onServiceDisconnected(int profile) {
            Logger.debug(getClass().getSimpleName(), "HeadsetServiceListener onServiceDisconnected profile="+profile);
        }
    }


    /**
     * 블루투스 스피커 출력 On
     */
    public void bluetoothSpeakerOn(){
        // Both speaker calls pass through to the active PTTBluetooth and do nothing while none
        // exists.
        if(bluetooth != null){
            bluetooth.bluetoothSpeakerOn();
        }
    }

    /**
     * 블루투스 스피커 출력 Off
     */
    public void bluetoothSpeakerOff(){
        if(bluetooth != null){
            bluetooth.bluetoothSpeakerOff();
        }
    }

    /**
     * 저장된 장치 주소가 있으면 자동연결 스캔을 시작합니다.
     */
    public void autoConnectBluetoothDeviceAll() {
        // Starts a cycle only when a device is saved. It marks the scanning address, queues the
        // first scan and reports code 0. Result handling then continues in scanListener.
        String savedDeviceAddress = loadConnectedBluetoothDeviceAddress();

        FileLogger.write("IT", FileLogger.getClassMethodName(logTag, Thread.currentThread()),
                "invoked autoConnectBluetoothScan()", "savedDeviceAddress=" + savedDeviceAddress);

        if(savedDeviceAddress != null && savedDeviceAddress.length() > 0)
        {
            autoConnectScanningAddress = savedDeviceAddress;
            startAutoConnectScan();

            if(listener != null)
                listener.onReConnectionBluetoothScanning(0);
        }
    }

    /**
     * Tears down the active object and reports the pending connecting device as disconnected. When
     * isRemoveAddress is true, it also cancels the BLE notification, resets all connection markers
     * and erases the saved device, so auto-connect stops. When false, the saved device stays for
     * later auto-connect. Returns false when nothing was active.
     */
    public boolean requestBluetoothOff(boolean isRemoveAddress) {
        Logger.debug(getClass().getSimpleName(), "requestBluetoothOff() isRemoveAddress="+isRemoveAddress);

        boolean result = false;

        if (bluetooth != null) {
            Logger.debug(getClass().getSimpleName(), "requestBluetoothOff() bluetooth.isConnected()="+bluetooth.isConnected());

            result = bluetoothDisconnect();

            // bluetoothDisconnect leaves connectingAddress alone, so isConnecting() still reflects
            // the interrupted attempt at this point.
            if(isConnecting() == true && connectingDevice != null && listener != null)
                listener.onDisconnected(connectingDevice);
        }

        if(isRemoveAddress)
        {
            if(PlayerService.isBleNoti) {
                if(PlayerService.instance.mNotificationManager != null) {
                    PlayerService.instance.mNotificationManager.cancel(PlayerService.NOTI_BLE);
                }
            }

            resetConnectionState();
            saveConnectedBluetoothDeviceAddress("");
            saveConnectedBluetoothDeviceName("");
        }

        Logger.debug(getClass().getSimpleName(), "requestBluetoothOff() result="+result);

        return result;
    }

    /**
     * 연결 상태 관련 변수들을 idle 상태로 초기화
     */
    private void resetConnectionState() {
        // Returns the manager to idle, so isConnecting() and isAutoConnectBluetoothScanning() both
        // report false.
        connectingAddress = "";
        connectingDevice = null;
        autoConnectScanningAddress = null;
    }


    /**
     * 블루투스 연결요청하는 부분 절차 설명
     * 1. 블루투스 device 를 parameter 로 받습니다 ( 연결할 블루투스 device 정보 )
     * 2. 저장된 장치 정보를 초기화합니다.
     * 3. 이미 연결되어 있으면 딜레이를 두고 requestBluetoothOn2() 를 호출합니다.
     * @param bluetoothDevice
     * @return
     */
    public boolean requestBluetoothOn(BluetoothDevice bluetoothDevice)
    {
        // 현재 저장된 bluetooth Address 초기화
        saveConnectedBluetoothDeviceAddress("");
        // The saved device is erased before the new attempt and written again only in the
        // handler's connected case. If this attempt fails, no device remains for auto-connect.
        saveConnectedBluetoothDeviceName("");

        int delayTime = 0;
        // When a device is already connected, the worker waits 100 ms before connecting; otherwise
        // it connects at once (0 ms). requestBluetoothOn2 tears down the old link first either
        // way.
        if(isConnectedBluetooth())
            delayTime = 100;
        boolean result = requestBluetoothOn2(bluetoothDevice, delayTime);

        return result;
    }

    /**
     * 블루투스 장치 BluetoothDevice 객체 반환 .
     * @return : BluetoothDevice 객체 반환 .
     */
    public BluetoothDevice getConnectedBluetoothDevice()
    {
        // Delegates to the active PTTBluetooth; null when none exists or it reports no connected
        // device.
        BluetoothDevice device = null;
        if(bluetooth != null)
            device = bluetooth.getConnectedDevice();

        return device;
    }

    /**
     * 연결되어있는 BluetoothDevice 객체가 있는지 null 체크 반환
     * @return : BluetoothDevice NULL 체크 결과
     */
    public boolean isConnectedBluetooth()
    {
        boolean isConnected = false;
        if(getConnectedBluetoothDevice() != null)
            isConnected = true;

        return isConnected;
    }

    public BluetoothDevice getConnectingBluetoothDevice() {
        // Set by the connect worker and cleared on success, on giving up and in
        // resetConnectionState.
        return connectingDevice;
    }

    public boolean isConnecting()
    {
        // Based only on connectingAddress being non-empty. During the pre-connect sleep, before
        // the worker sets the address, it still reports false.
        boolean isConnecting = false;

        if(connectingAddress.isEmpty() == false)
        {
            isConnecting = true;
        }

        return isConnecting;
    }


    /**
     * Uses only PTTBluetoothBLEShutterBall.BLE_DEVICE_ARRAY, with no provisioned list, and
     * requires the phone's BLE feature.
     */
    public boolean isSupportedBluetoothBLEShutterBall(Context context, BluetoothDevice bluetoothDevice)
    {
        boolean isSupported = false;
        if(bluetoothDevice != null
                && bluetoothDevice.getName() != null
                && isBluetoothLeSupported(context))
        {
            for(String deviceModel : PTTBluetoothBLEShutterBall.BLE_DEVICE_ARRAY)
            {
                if(bluetoothDevice.getName().contains(deviceModel)) {
                    isSupported = true;
                    break;
                }
            }
        }

        Logger.debug(PTTBluetoothManager.class.getSimpleName(), "isSupportedBluetoothBLEShutterBall result=" + isSupported);

        return isSupported;
    }


    /**
     * Same rule as the ShutterBall check, against PTTBluetoothBLESeeCode.BLE_DEVICE_ARRAY.
     */
    public boolean isSupportedBluetoothBLESeeCode(Context context, BluetoothDevice bluetoothDevice)
    {
        boolean isSupported = false;
        if(bluetoothDevice != null
                && bluetoothDevice.getName() != null
                && isBluetoothLeSupported(context))
        {
            for(String deviceModel : PTTBluetoothBLESeeCode.BLE_DEVICE_ARRAY)
            {
                if(bluetoothDevice.getName().contains(deviceModel)) {
                    isSupported = true;
                    break;
                }
            }
        }

        Logger.debug(PTTBluetoothManager.class.getSimpleName(), "isSupportedBluetoothBLESeeCode result=" + isSupported);

        return isSupported;
    }

    /**
     * Same rule, against PTTBluetoothBLEAina.BLE_DEVICE_ARRAY.
     */
    public boolean isSupportedBluetoothBLEAina(Context context, BluetoothDevice bluetoothDevice)
    {
        boolean isSupported = false;
        if(bluetoothDevice != null
                && bluetoothDevice.getName() != null
                && isBluetoothLeSupported(context))
        {
            for(String deviceModel : PTTBluetoothBLEAina.BLE_DEVICE_ARRAY)
            {
                if(bluetoothDevice.getName().contains(deviceModel)) {
                    isSupported = true;
                    break;
                }
            }
        }

        Logger.debug(PTTBluetoothManager.class.getSimpleName(), "isSupportedBluetoothBLEAina result=" + isSupported);

        return isSupported;
    }


    /**
     * 저장된 블루투스 장치명 리턴해줍니다.
     * @return : 장치명
     */
    public String loadConnectedBluetoothDeviceName() {
        // Returns "" when nothing is saved or the read throws; the key is written only by the name
        // saver.
        String result = "";
        try {
            SharedPreferences pref = context.getSharedPreferences("SHARED_PREF_BLUETOOTH", Context.MODE_PRIVATE);
            result = pref.getString("bluetooth_device_name", "");
        } catch (Exception e) {
            Logger.error(getClass().getSimpleName(), "loadConnectedBluetoothDeviceAddress Exception", e);
        }
        return result;
    }

    /**
     * 블루투스 장치 ACL 연결 수신 시 지원 장치이면 자동연결을 시도합니다.
     * @param context : 외부에서 가져온 context
     * @param bluetoothDevice
     */
    public void onReceivedBluetoothACLConnected(Context context, BluetoothDevice bluetoothDevice) {
        // The broadcast context is adopted only if none was set, and a later setApplicationContext
        // replaces it. Only BLE, SPP, Aina and SeeCode matches go on. autoConnectBluetoothDevice
        // then connects only when the device's address equals the saved one, and any exception is
        // logged and dropped.
        Logger.debug(getClass().getSimpleName(), "onReceivedBluetoothACLConnected context="+context+", device="+bluetoothDevice);

        try
        {
            if(this.context == null)
            {
                this.context = context;
            }

            if(isSupportedDeviceBLE(this.context, bluetoothDevice)
                    || isSupportedDeviceSPP(this.context, bluetoothDevice)
                    || isSupportedBluetoothBLEAina(this.context, bluetoothDevice)
                    || isSupportedBluetoothBLESeeCode(this.context, bluetoothDevice)
                    )
            {
                autoConnectBluetoothDevice(bluetoothDevice, true);
            }

        }
        catch(Exception ex)
        {
            Logger.error(getClass().getSimpleName(), "onReceivedBluetoothACLConnected Exception", ex);

        }
    }

    /**
     * 블루투스 장치 ACL 연결 끊김 수신 시 처리
     * @param context
     * @param bluetoothDevice
     */
    public void onReceivedBluetoothACLDisconnected(Context context, BluetoothDevice bluetoothDevice) {
        Logger.debug(getClass().getSimpleName(), "onReceivedBluetoothACLDisconnected mContext="+this.context+", context="+context+", device="+bluetoothDevice);

        try
        {
            if(this.context == null)
            {
                this.context = context;
            }
            // getDefaultAdapter returning null makes this throw, which the catch below logs. Drops
            // reported while the adapter is not on are ignored.
            int bluetoothState = BluetoothAdapter.getDefaultAdapter().getState();
            if(bluetoothState == BluetoothAdapter.STATE_ON)
            {
                if(isSupportedDeviceBLE(this.context, bluetoothDevice)
                        || isSupportedDeviceSPP(this.context, bluetoothDevice)
                        || isSupportedBluetoothBLEAina(this.context, bluetoothDevice)
                        || isSupportedBluetoothBLESeeCode(this.context, bluetoothDevice)
                        )
                {
                    // check disconnect device
                    BluetoothDevice connectedDevice = getConnectedBluetoothDevice();
                    if(bluetoothDevice != null && connectedDevice != null) {
                        Logger.debug(getClass().getSimpleName(), "onReceivedBluetoothACLDisconnected connectedDevice.getAddress()="+connectedDevice.getAddress() + ", device.getAddress()="+bluetoothDevice.getAddress());

                        // When the dropped device is both the connected one and the marked one,
                        // the marker is cleared so the handler's disconnect case reports the drop
                        // instead of retrying. The BLE notification is updated when enabled.
                        if(connectedDevice.getAddress().equals(bluetoothDevice.getAddress())
                                && connectingAddress.equals(bluetoothDevice.getAddress()))
                        {
                            connectingAddress = "";
                            if(PlayerService.isBleNoti)
                                PlayerService.instance.updateNotification("블루투스 장치 연결 끊김", PlayerService.NOTI_BLE);
                        }

                        // Teardown runs whenever both the event and the active object have a
                        // device, which also stops timeout 31 and resets retries.
                        bluetoothDisconnect();
                    }
                }
            }
        }
        catch(Exception ex)
        {
            Logger.error(getClass().getSimpleName(), "onReceivedBluetoothACLDisconnected Exception", ex);
        }
    }

    public String getAutoConnectBluetoothScanningDevice() {
        return autoConnectScanningAddress;
    }

    public boolean isAutoConnectBluetoothScanning() {
        // True from autoConnectBluetoothDeviceAll until a scan matches, gives up, or
        // resetConnectionState runs.
        return autoConnectScanningAddress != null;
    }


    /**
     * Bonding 된 기기 중 App 에서 사용 가능한 기기 들에 대한 정보 리턴
     * BluetoothDevice 객체 list 형태로 반환
     * @param context
     * @return
     */
    public List<BluetoothDevice> getPairedBluetoothDevices(Context context)
    {
        // Keeps only bonded devices whose names match the BLE or SPP model lists. ShutterBall,
        // SeeCode and Aina devices are left out unless those lists also match them. Without an
        // adapter it returns an empty list.
        Logger.debug(PTTBluetoothManager.class.getSimpleName(), "getPairedBluetoothDevices context="+context);

        List<BluetoothDevice> deviceList = new ArrayList<BluetoothDevice>();

        BluetoothAdapter mainAdapter = BluetoothAdapter.getDefaultAdapter();
        if(mainAdapter != null)
        {
            Set<BluetoothDevice> pairedDevices = mainAdapter.getBondedDevices();
            Logger.debug(PTTBluetoothManager.class.getSimpleName(), "getPairedBluetoothDevices pairedDevices.size()="+pairedDevices.size());

            if (pairedDevices.size() > 0) {
                for (BluetoothDevice device : pairedDevices) {

                    // filtering
                    if (BluetoothDevice.BOND_BONDED == device.getBondState()) {
                        if(isSupportedDeviceBLE(context, device)
                                || isSupportedDeviceSPP(context, device)) {
                            Logger.debug(PTTBluetoothManager.class.getSimpleName(), "getPairedBluetoothDevices added device name="+device.getName());
                            Logger.debug(PTTBluetoothManager.class.getSimpleName(), "getPairedBluetoothDevices added device class="+(device.getBluetoothClass() != null ? device.getBluetoothClass().getDeviceClass() : null));
                            deviceList.add(device);
                        }
                    }
                }
            }
        }
        Logger.debug(PTTBluetoothManager.class.getSimpleName(), "getPairedBluetoothDevices result.size="+deviceList.size());

        return deviceList;
    }


    /**
     * App 전역으로 사용하는 context 설정. 나머지 메소드는 이 context 를 사용합니다.
     * @param context
     */
    public void setApplicationContext(Context context) {
        // Stored for all preference access and the BLE feature check; until it is set, saves fail
        // silently and loads return "".
        this.context = context;
    }

    /**
     * Both lists are cleared first, so a null config or packet leaves only the built-in arrays.
     * The fields are split on commas and trimmed, so "M1, M2 ,M3" yields M1, M2 and M3. Later
     * support checks match device names against these with contains.
     */
    public void setBluetoothPTTModel(StmChannelConfig channelConfig) {
        sppModels.clear();
        bleModels.clear();
        if(channelConfig != null && channelConfig.provisionInfoPacket != null)
        {
            if(channelConfig.provisionInfoPacket.bluetoothButtonSPPModels.length() > 0)
            {
                String bluetoothButtonSPPModels[] = channelConfig.provisionInfoPacket.bluetoothButtonSPPModels.split(",");

                if(bluetoothButtonSPPModels != null
                        && bluetoothButtonSPPModels.length > 0) {
                    for (String model : bluetoothButtonSPPModels) {
                        sppModels.add(model.trim());
                    }
                }
            }

            if(channelConfig.provisionInfoPacket.bluetoothButtonBLEModels.length() > 0)
            {
                String bluetoothButtonBLEModels[] = channelConfig.provisionInfoPacket.bluetoothButtonBLEModels.split(",");

                if(bluetoothButtonBLEModels != null
                        && bluetoothButtonBLEModels.length > 0) {
                    for (String model : bluetoothButtonBLEModels) {
                        bleModels.add(model.trim());
                    }
                }
            }
        }
    }


}
