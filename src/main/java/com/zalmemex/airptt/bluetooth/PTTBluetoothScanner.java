/*
 * Finds nearby Bluetooth devices in two ways: a timed BLE scan whose collected devices are handed
 * to a listener when it ends, and classic discovery whose hits arrive through an ACTION_FOUND
 * broadcast receiver. Every result, whether from the API 21 ScanCallback, the API 18
 * LeScanCallback or the receiver, becomes message 100 on one Handler, which appends it to
 * foundDevices and passes it to the listener. Starting a BLE scan also runs on that handler and
 * schedules message 200 after scanTimeout, and 200 calls stopBluetoothBLEScan, which stops the
 * platform scan, gives the listener a copy of the list and clears it. Discovery schedules message
 * 300, which cancels discovery if it is still running. One shared instance comes from getInstance,
 * and the listener and timeout are read when scans start and finish.
 */
package com.zalmemex.airptt.bluetooth;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import com.zalmemex.airptt.popup.BluetoothSetting;
import com.zalmemex.tblock.android.util.Logger;

import java.util.ArrayList;
import java.util.List;

public class PTTBluetoothScanner {

    // Static --------------------------------------------------------------------------------------

    public static final int SCANNING = 4000;
    public static final int SUCCESS = 4001;
    public static final int FAIL = 4002;
    /**
     * Used as the message code sent to the BluetoothSetting popup's UI handler when starting the
     * BLE scan throws SecurityException.
     */
    public static final int PERMISSION_ERROR = 4003;

    /**
     * Shared instance, created on the first getInstance call.
     */
    private static PTTBluetoothScanner instance;

    // Fields --------------------------------------------------------------------------------------

    private final int defaultTimeout = 3000;

    /**
     * Holds a BleScanCallback on SDK 21 and up or a LegacyLeScanCallback on SDK 18 to 20. It is
     * created on the first BLE start and then reused, so stopBluetoothBLEScan passes the same
     * object the running scan was started with.
     */
    private Object scanCallback;
    private OnPTTBluetoothScanListener listener;
    private BroadcastReceiver discoveryReceiver;

    /**
     * Lets register and unregister each act only once per pairing, since Android throws
     * IllegalArgumentException when unregistering a receiver that is not registered.
     */
    private boolean receiverRegistered = false;
    /**
     * Delay in milliseconds, used both for the BLE stop (200) and the discovery cancel (300). The
     * default of 3000 ends a scan about 3 seconds after it starts.
     */
    private int scanTimeout = defaultTimeout;
    /**
     * Devices reported since the last BLE start. It is cleared at each start and after the
     * finished callback, and repeat reports of the same device are each added again.
     */
    private List<BluetoothDevice> foundDevices = new ArrayList<BluetoothDevice>();
    /**
     * Set by startBluetoothBLEScan and cleared by stopBluetoothBLEScan. A stop only acts, and
     * onBluetoothScanFinished only fires, while this is true, so a late second 200 or a manual
     * stop after the timeout does nothing.
     */
    private boolean scanStarted = false;

    // Handler -------------------------------------------------------------------------------------

    // 100: scan result, 200: BLE scanning timeout, 300: discovering timeout
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Logger.debug(PTTBluetoothScanner.class.getSimpleName(),
                    "mBluetoothScannerHandler msg.what=" + msg.what + ", msg.obj=" + msg.obj);
            // The cast runs for every code. Messages 200 and 300 carry no obj, so it gives null
            // there and that value goes unused.
            BluetoothDevice bluetoothDevice = (BluetoothDevice) msg.obj;

            switch (msg.what) {
                case 100:
                    Logger.debug(PTTBluetoothScanner.class.getSimpleName(),
                            "mBluetoothScannerHandler MSG_BLUETOOTH_SCAN_RESULT bluetoothDevice="
                                    + bluetoothDevice);

                    // Messages without a device are dropped, so no null reaches the list or the
                    // listener.
                    if (bluetoothDevice != null) {
                        foundDevices.add(bluetoothDevice);

                        if (listener != null) {
                            listener.onBluetoothScanResult(bluetoothDevice);
                        }
                    }

                    break;

                case 200:
                    Logger.debug(PTTBluetoothScanner.class.getSimpleName(),
                            "mBluetoothScannerHandler MSG_BLE_SCANIING_TIMEOUT");
                    // Reached either from the scheduled timeout or from the immediate 200 sent
                    // when a start fails, so the finished callback always comes from this handler.
                    stopBluetoothBLEScan();
                    break;

                case 300:
                    Logger.debug(PTTBluetoothScanner.class.getSimpleName(),
                            "mBluetoothScannerHandler MSG_DISCOVERING_TIMEOUT isDiscovering="
                                    + BluetoothAdapter.getDefaultAdapter().isDiscovering());

                    // Discovery may have ended on its own before the timeout, so it is cancelled
                    // only if it is still running.
                    if (BluetoothAdapter.getDefaultAdapter().isDiscovering() == true) {
                        BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
                    }
                    break;
            }
        }
    };

    // Constructor ---------------------------------------------------------------------------------

    private PTTBluetoothScanner() {
        // Built once here so the same receiver object is registered and unregistered. Found
        // devices are only handed to the handler, keeping all list changes and listener calls on
        // one path.
        discoveryReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();

                if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                    BluetoothDevice bluetoothDevice = intent
                            .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                    Logger.debug(PTTBluetoothScanner.class.getSimpleName(),
                            "mBroadcastReceiver device=" + bluetoothDevice.getName());

                    Message msg = Message.obtain();
                    msg.what = 100;
                    msg.obj = bluetoothDevice;

                    handler.sendMessage(msg);
                }
            }
        };
    }

    // Public methods ------------------------------------------------------------------------------

    public static PTTBluetoothScanner getInstance() {
        if (instance == null) {
            instance = new PTTBluetoothScanner();
        }

        return instance;
    }

    public void registerBluetoothDiscoveryReceiver(Context context) {
        Logger.debug(getClass().getSimpleName(),
                "registerBluetoothDiscoveryReceiver isRegisterReceiver=" + receiverRegistered);

        if (receiverRegistered == false) {
            context.registerReceiver(discoveryReceiver,
                    new IntentFilter(BluetoothDevice.ACTION_FOUND));

            receiverRegistered = true;
        }
    }

    public void setOnPTTBluetoothScanListener(OnPTTBluetoothScanListener listener) {
        this.listener = listener;
    }

    /**
     * Affects only timeouts scheduled after this call; messages already queued keep their old
     * delay.
     */
    public void setScanningTimeout(int timeMillis) {
        this.scanTimeout = timeMillis;
    }

    @TargetApi(18)
    public void startBluetoothBLEScan() {
        // Start work is posted to the handler thread, so it is ordered with results, timeouts
        // and listener callbacks.
        handler.post(new Runnable() {
            public void run() {
                Logger.debug(getClass().getSimpleName(),
                        "startBluetoothBLEScan isScanStarted=" + scanStarted);
                // Set before any check so a failed start still counts as started. For example,
                // with no adapter canBLEScan stays false, finally sends 200, stop sees true and
                // the listener gets an empty list.
                scanStarted = true;

                boolean canBLEScan = false;

                try {
                    // Drops results from the previous scan and any pending timeout from an earlier
                    // start, so a restart extends the window. With a 3000 timeout, a start at 0
                    // and a restart at 2000 removes the 200 due at 3000 and schedules one at 5000.
                    foundDevices.clear();
                    handler.removeMessages(200);

                    BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                    Logger.debug(getClass().getSimpleName(),
                            "startBluetoothBLEScan bluetoothAdapter=" + bluetoothAdapter);

                    if (bluetoothAdapter != null) {
                        Logger.debug(getClass().getSimpleName(),
                                "startBluetoothBLEScan getState=" + bluetoothAdapter.getState());

                        if (BluetoothAdapter.STATE_ON == bluetoothAdapter.getState()) {
                            // Since SDK version 21
                            if (Build.VERSION_CODES.LOLLIPOP <= Build.VERSION.SDK_INT) {
                                BluetoothLeScanner bleScanner = bluetoothAdapter
                                        .getBluetoothLeScanner();

                                if (scanCallback == null) {
                                    scanCallback = new BleScanCallback();
                                }

                                // Scheduled before startScan. If the scanner is null, finally also
                                // sends 200 at once, which finishes the scan, and this delayed 200
                                // later finds scanStarted false and does nothing.
                                handler.sendEmptyMessageDelayed(200, scanTimeout);

                                if (bleScanner != null) {
                                    bleScanner.startScan((ScanCallback) scanCallback);
                                    canBLEScan = true;
                                }
                            } else if (Build.VERSION_CODES.JELLY_BEAN_MR2 <= Build.VERSION.SDK_INT) {
                                // BluetoothAdapter.LeScanCallback

                                if (scanCallback == null) {
                                    scanCallback = new LegacyLeScanCallback();
                                }

                                handler.sendEmptyMessageDelayed(200, scanTimeout);
                                bluetoothAdapter.startLeScan((BluetoothAdapter.LeScanCallback) scanCallback);
                                canBLEScan = true;
                            } else {
                                Logger.error(getClass().getSimpleName(),
                                        "not supported BLE SDK version=" + Build.VERSION.SDK_INT);
                            }
                        }
                    }
                } catch (SecurityException e) {
                    Logger.error(getClass().getSimpleName(), "startBluetoothBLEScan SecurityException",
                            e);
                    if (BluetoothSetting.instance != null) {
                        // The permission failure is forwarded only if the settings popup currently
                        // exists; otherwise it is only logged.
                        BluetoothSetting.instance.mainUIHandler.sendEmptyMessage(PERMISSION_ERROR);
                    }
                } catch (Exception e) {
                    Logger.error(getClass().getSimpleName(), "startBluetoothBLEScan Exception", e);
                } finally {
                    // Covers a missing or off adapter, an SDK below 18, a null scanner and any
                    // exception. The stop runs on the handler's thread (200), like every other
                    // listener call.
                    if (canBLEScan == false) {
                        handler.sendEmptyMessage(200);
                    }
                }
            }
        });
    }

    public void startBluetoothDiscovery(Context context) {
        // Removes a pending cancel from an earlier call, so calling again restarts the timeout
        // window instead of cancelling early.
        handler.removeMessages(300);

        registerBluetoothDiscoveryReceiver(context);

        handler.sendEmptyMessageDelayed(300, scanTimeout);
        BluetoothAdapter.getDefaultAdapter().startDiscovery();
    }

    @TargetApi(18)
    public void stopBluetoothBLEScan() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        Logger.debug(getClass().getSimpleName(),
                "stopBluetoothBLEScan isScanStarted=" + scanStarted + ", bluetoothAdapter="
                        + bluetoothAdapter);

        // Skips everything, including the listener call, if no scan is marked started.
        if (scanStarted == true) {
            scanStarted = false;

            if (bluetoothAdapter != null) {
                Logger.debug(getClass().getSimpleName(),
                        "stopBluetoothBLEScan getState=" + bluetoothAdapter.getState());

                if (BluetoothAdapter.STATE_ON == bluetoothAdapter.getState()) {
                    // Since SDK version 21
                    if (Build.VERSION_CODES.LOLLIPOP <= Build.VERSION.SDK_INT) {
                        BluetoothLeScanner bleScanner = bluetoothAdapter.getBluetoothLeScanner();
                        if (bleScanner != null) {
                            bleScanner.stopScan((ScanCallback) scanCallback);
                        }
                    } else if (Build.VERSION_CODES.JELLY_BEAN_MR2 <= Build.VERSION.SDK_INT) {
                        // BluetoothAdapter.LeScanCallback
                        bluetoothAdapter.stopLeScan((BluetoothAdapter.LeScanCallback) scanCallback);
                    } else {
                        Logger.error(getClass().getSimpleName(),
                                "not supported BLE. SDK version=" + Build.VERSION.SDK_INT);
                    }
                }
            }

            if (listener != null) {
                // The listener gets a copy, so the clear below and later scans do not change the
                // list it holds.
                List<BluetoothDevice> newFoundDevices = new ArrayList<BluetoothDevice>();
                newFoundDevices.addAll(foundDevices);
                listener.onBluetoothScanFinished(newFoundDevices);
            }

            foundDevices.clear();
        }
    }

    public void stopBluetoothDiscovery(Context context) {
        // The receiver is unregistered before cancelling, so found broadcasts sent during
        // cancellation are not handled.
        unregisterBluetoothDiscoveryReceiver(context);
        BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
    }

    public void unregisterBluetoothDiscoveryReceiver(Context context) {
        Logger.debug(getClass().getSimpleName(),
                "unregisterBluetoothDiscoveryReceiver isRegisterReceiver=" + receiverRegistered);

        if (receiverRegistered == true) {
            context.unregisterReceiver(discoveryReceiver);

            receiverRegistered = false;
        }
    }

    // Inner classes -------------------------------------------------------------------------------

    /**
     * BLE (Bluetooth low energy) scan callback implements -- Since SDK version 18
     */
    @TargetApi(18)
    private class LegacyLeScanCallback implements BluetoothAdapter.LeScanCallback {
        // Since SDK_VERSION 18(JELLY_BEAN_MR2)

        public void onLeScan(BluetoothDevice nearDevice, int rssi, byte[] scanRecord) {
            // Hands the device to the handler as message 100, the same path as the other result
            // sources.
            Message msg = Message.obtain();
            msg.what = 100;
            msg.obj = nearDevice;

            handler.sendMessage(msg);
        }
    }

    /**
     * BLE (Bluetooth low energy) scan callback implements -- Since SDK version 21
     */
    @TargetApi(21)
    private class BleScanCallback extends ScanCallback {

        /**
         * Only the device is kept from the ScanResult; RSSI and record data are not passed on.
         */
        private void postScanResult(ScanResult result) {
            Message msg = Message.obtain();
            msg.what = 100;
            msg.obj = result.getDevice();

            handler.sendMessage(msg);
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            Logger.debug(PTTBluetoothScanner.class.getSimpleName(),
                    "onBatchScanResults results=" + results);

            // Each batched result is posted separately, so the listener sees them one at a time,
            // in list order.
            for (ScanResult _result : results) {
                postScanResult(_result);
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            // The failure is only logged. The scan still ends through the already scheduled 200
            // timeout, which reports whatever was collected, possibly nothing.
            Logger.debug(PTTBluetoothScanner.class.getSimpleName(),
                    "onScanFailed errorCode=" + errorCode);
        }

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            Logger.debug(PTTBluetoothScanner.class.getSimpleName(),
                    "onScanResult callbackType=" + callbackType + ", result=" + result);

            postScanResult(result);
        }
    }
}
