/*
 * Activity screen that lists Bluetooth devices and lets the user connect or disconnect one by
 * tapping its row. It starts with the manager's paired devices and appends BLE scan results, but
 * only devices matching one of three supported kinds. Connection events reach the public
 * mainUIHandler as messages, which show or hide one progress dialog, toast the outcome and re-mark
 * the connected row. loadPairedDevices rebuilds the list and adapter and then starts this screen's
 * scan. onResume reflects any auto-connect or connect in progress before reloading, and onDestroy
 * stops the scan and clears the static instance.
 */
package com.zalmemex.airptt.popup;

import android.Manifest;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.zalmemex.airptt.activity.RootActivity;
import com.zalmemex.airptt.bluetooth.OnPTTBluetoothScanListener;
import com.zalmemex.airptt.bluetooth.PTTBluetoothManager;
import com.zalmemex.airptt.bluetooth.PTTBluetoothScanner;
import com.zalmemex.airptt.util.FileLogger;
import com.zalmemex.tblock.android.util.Logger;

import java.util.ArrayList;
import java.util.List;

import jp.co.nesic.skytransceiver2.R;

public class BluetoothSetting extends RootActivity implements View.OnClickListener {
    /**
     * Message "what" codes handled by mainUIHandler's switch; msg.obj is a BluetoothDevice for the
     * first three and a boxed adapter state for HANDLER_MESSAGE_BT_STATE_CHANGED.
     */
    public static final int HANDLER_MESSAGE_BT_CONNECTING = 0;
    public static final int HANDLER_MESSAGE_BT_CONNECTED = 1;
    public static final int HANDLER_MESSAGE_BT_DISCONNECTED = 2;
    public static final int HANDLER_MESSAGE_BT_STATE_CHANGED = 10;

    public static final int RECONNECT_STATE_SCANNING = 20;
    public static final int RECONNECT_STATE_SUCCESS = 21;
    public static final int RECONNECT_STATE_FAIL = 22;
    public static final int RECONNECT_STATE_PERMISSION_ERROR = 23;

    /**
     * Set in onCreate and cleared in onDestroy, so it is null outside that window; the handler and
     * onResume pass it to showProgress as the dialog context.
     */
    public  static BluetoothSetting instance = null;
    private Context context = null;

    private ListView deviceListView = null;
    private Button closeButton = null;
    private Button refreshButton = null;
    private LinearLayout refreshLayout;

    private DeviceListAdapter deviceAdapter = null;

    /**
     * Refreshed from the manager on every bluetoothStatusRefresh; the row click handler compares
     * against it to choose between connecting and disconnecting.
     */
    private BluetoothDevice connectedDevice = null;
    /**
     * Address of the device last reported connected, or empty for none. The disconnect message
     * compares against it to choose between the "disconnected" and "connect failed" text.
     */
    private String connectedAddress = "";

    /**
     * loadPairedDevices replaces this reference, and the adapter holds the same list, so adapter
     * additions land here too.
     */
    private List<BluetoothDevice> deviceList = new ArrayList<BluetoothDevice>();

    /**
     * At most one dialog is open at a time, because showProgress hides any previous one before
     * creating another.
     */
    ProgressDialog progressDialog = null;

    /**
     * The no-argument Handler binds to the Looper of the thread creating the activity, which is
     * the main thread, so each case below may touch views directly.
     */
    public Handler mainUIHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Logger.debug(BluetoothSetting.class.getSimpleName(), "mainUIHandler msg.what=" + msg.what + ", msg.obj=" + msg.obj);
            switch (msg.what) {
                // Builds "<connecting text> [name]" and omits the bracket part when the device or
                // its name is null.
                case HANDLER_MESSAGE_BT_CONNECTING: {
                    BluetoothDevice bluetoothDevice = (BluetoothDevice) msg.obj;
                    StringBuffer sb = new StringBuffer();
                    sb.append(getString(R.string.alert_bluetooth_connecting));
                    if (bluetoothDevice != null && bluetoothDevice.getName() != null) {
                        sb.append(" [").append(bluetoothDevice.getName()).append("]");
                    }
                    showProgress(instance, sb.toString());
                }
                break;
                case HANDLER_MESSAGE_BT_CONNECTED: {
                    BluetoothDevice bluetoothDevice = (BluetoothDevice) msg.obj;
                    // Recorded before the refresh so that a later disconnect of the same address
                    // is reported as a disconnect rather than a failed connect.
                    connectedAddress = bluetoothDevice != null ? bluetoothDevice.getAddress() : "";

                    hideProgress();
                    StringBuffer sb = new StringBuffer();
                    sb.append(getString(R.string.alert_bluetooth_connected));
                    if (bluetoothDevice != null && bluetoothDevice.getName() != null) {
                        sb.append(" [").append(bluetoothDevice.getName()).append("]");
                    }
                    showToast(sb.toString());

                    bluetoothStatusRefresh();
                }
                break;
                case HANDLER_MESSAGE_BT_DISCONNECTED: {
                    BluetoothDevice bluetoothDevice = (BluetoothDevice) msg.obj;
                    hideProgress();
                    StringBuffer sb = new StringBuffer();
                    if (bluetoothDevice != null) {
                        Logger.debug(BluetoothSetting.class.getSimpleName(), "HANDLER_MESSAGE_BT_DISCONNECTED connectedAddress=" + connectedAddress
                            + ", bluetoothDevice.getAddress()=" + bluetoothDevice.getAddress());
                        // Example: if nothing had connected, connectedAddress is "", no address
                        // matches, and the drop is reported as a failed connection attempt.
                        if (connectedAddress.equals(bluetoothDevice.getAddress())) {
                            sb.append(getString(R.string.alert_bluetooth_disconnected));
                        }
                        else {
                            sb.append(getString(R.string.alert_bluetooth_connect_fail));
                        }
                    }
                    else {
                        sb.append(getString(R.string.alert_bluetooth_connect_fail));
                    }
                    if (bluetoothDevice != null && bluetoothDevice.getName() != null) {
                        sb.append(" [").append(bluetoothDevice.getName()).append("]");
                    }
                    showToast(sb.toString());
                    bluetoothStatusRefresh();
                    // Reset after the refresh so that the next disconnect without an intervening
                    // connect is again treated as a failure.
                    connectedAddress = "";
                }
                break;
                case HANDLER_MESSAGE_BT_STATE_CHANGED: {
                    // The cast unboxes msg.obj, so it must be a non-null Integer. Only the settled
                    // OFF and ON states reload the list, and the TURNING states are ignored.
                    int BTState = (int)msg.obj;
                    if (BTState == BluetoothAdapter.STATE_OFF || BTState == BluetoothAdapter.STATE_ON) {
                        loadPairedDevices();
                    }
                    break;
                }
                // permission check request
                case PTTBluetoothScanner.PERMISSION_ERROR:
                    checkBLEPermission();
                    break;
                default:
            }
        }
    };

    /**
     * Receives this screen's scan results and keeps only devices the manager classifies as one of
     * the three supported BLE kinds.
     */
    private OnPTTBluetoothScanListener scanListener = new OnPTTBluetoothScanListener() {
        @Override
        public void onBluetoothScanResult(BluetoothDevice bluetoothDevice) {
            Logger.debug(BluetoothSetting.class.getSimpleName(), "onBluetoothScanResult bluetoothDevice=" + bluetoothDevice.getName());
            if (PTTBluetoothManager.getInstance().isSupportedBluetoothBLEShutterBall(context, bluetoothDevice)
                    || PTTBluetoothManager.getInstance().isSupportedBluetoothBLEAina(context, bluetoothDevice)
                    || PTTBluetoothManager.getInstance().isSupportedBluetoothBLESeeCode(context, bluetoothDevice)) {
                // addIfAbsent relies on List.contains, which uses BluetoothDevice.equals, so a
                // repeated advertisement does not add a second row.
                deviceAdapter.addIfAbsent(bluetoothDevice);
                deviceAdapter.notifyDataSetChanged();
                bluetoothStatusRefresh();
            }
        }

        @Override
        public void onBluetoothScanFinished(List<BluetoothDevice> bluetoothDeviceList) {
            Logger.debug(BluetoothSetting.class.getSimpleName(), "onBluetoothScanFinished bluetoothDeviceList.size=" + bluetoothDeviceList.size());
        }
    };

    /**
     * Clears the old list, swaps in the manager's paired devices and a new adapter, so earlier
     * scan results are dropped. The adapter is set before bluetoothStatusRefresh, which needs it
     * to mark the connected row.
     */
    private void loadPairedDevices() {
        Logger.debug(BluetoothSetting.class.getSimpleName(), "loadPairedBluetoothDevices isAutoConnectBluetoothScanning="
                + PTTBluetoothManager.getInstance().isAutoConnectBluetoothScanning());
        if (deviceList != null) {
            deviceList.clear();
        }
        deviceList = PTTBluetoothManager.getInstance().getPairedBluetoothDevices(this);
        deviceAdapter = new DeviceListAdapter(this, deviceList);
        deviceListView.setAdapter(deviceAdapter);
        deviceAdapter.notifyDataSetChanged();
        bluetoothStatusRefresh();

        // Start and stop of this scan are both guarded by the same auto-connect check, so the
        // manager's own scan is neither replaced here nor stopped in onDestroy.
        if (!PTTBluetoothManager.getInstance().isAutoConnectBluetoothScanning()) {
            PTTBluetoothScanner.getInstance().setOnPTTBluetoothScanListener(scanListener);
            PTTBluetoothScanner.getInstance().startBluetoothBLEScan();
        }
    }

    private void showToast(String str) {
        Toast.makeText(BluetoothSetting.this, str, Toast.LENGTH_SHORT).show();
    }

    /**
     * Unchecks every row, then checks the one matching the manager's connected device. If that
     * device is missing it is appended first: with two rows and an unlisted connected device, it
     * becomes row 2 and is checked. With no adapter yet, as in onCreate, only the clearing
     * happens.
     */
    public void bluetoothStatusRefresh(){
        // Clearing first means no row stays checked when the manager reports no connected device.
        deviceListView.getCheckedItemPositions().clear();

        if (deviceAdapter != null) {
            connectedDevice = PTTBluetoothManager.getInstance().getConnectedBluetoothDevice();
            if (connectedDevice != null) {
                // indexOf matches by address, so a different BluetoothDevice object for the same
                // hardware still finds its row.
                int index = deviceAdapter.indexOf(connectedDevice);
                if( index < 0 ){
                    deviceAdapter.addIfAbsent(connectedDevice);
                    index = deviceAdapter.indexOf(connectedDevice);
                    if( index >= 0) {
                        deviceListView.setItemChecked(index, true);
                    }
                }
                else {
                    deviceListView.setItemChecked(index, true);
                }
            }
            Logger.debug("BluetoothSetting", "bluetoothStatusRefresh listAdapter size : " + deviceAdapter.getCount());
        }

        Logger.debug("BluetoothSetting", "bluetoothStatusRefresh listAdapter : "+deviceAdapter+", connectedDevice : "+connectedDevice+", listView : "+deviceListView);

        if (deviceAdapter != null) {
            deviceAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Asks for both location permissions, which Android requires for BLE scanning, using request
     * code 5. Returns true when both are already held, and false after issuing the request, whose
     * answer arrives in onRequestPermissionsResult.
     */
    public boolean checkBLEPermission() {
        ArrayList<String> permissionList = new ArrayList<>();
        permissionList.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        permissionList.add(Manifest.permission.ACCESS_FINE_LOCATION);
        // toArray fills the pre-sized array to match the String[] parameter of checkPermissions.
        String mPermissionList[] = new String[permissionList.size()];
        mPermissionList = permissionList.toArray(mPermissionList);
        ArrayList<String> requestList = checkPermissions(BluetoothSetting.this, mPermissionList);

        if (!requestList.isEmpty()) {
            requestPermission(requestList, 5);
            return false;
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        boolean isGranted = true;
        for (int i = 0; i < permissions.length; i++) {
            if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                isGranted = false;
                break;
            }
        }

        if (isGranted) {
            refreshButton.performClick();
        }
    }

    @Override
    public ArrayList<String> checkPermissions(Context context, String[] permissions) {
        return super.checkPermissions(context, permissions);
    }

    @Override
    public void onClick(View v) {
        Logger.debug(getClass().getSimpleName(), "onClick id="+v.getId());
        switch (v.getId()) {
            case R.id.btn_close:
                finish();
                break;
            case R.id.btn_refresh:
                FileLogger.write("UI", "BTN_ScanPttBtDevice", "Click");
                loadPairedDevices();
                break;
            case R.id.btn_disconnect:
                PTTBluetoothManager.getInstance().requestBluetoothOff(true);
                break;
        }
    }

    /**
     * Presents the shared device list as single-choice rows. The checkmarks come from the
     * ListView's checked positions, not from this adapter.
     */
    class DeviceListAdapter extends BaseAdapter {
        Context context;
        List<BluetoothDevice> devices;
        private LayoutInflater inflater = null;

        /**
         * Stores the list reference rather than a copy, so changes made through the adapter are
         * visible in deviceList.
         */
        public DeviceListAdapter(Context context, List<BluetoothDevice> devices) {
            this.context = context;
            this.inflater = (LayoutInflater)context.getSystemService(context.LAYOUT_INFLATER_SERVICE);
            this.devices = devices;
        }

        /**
         * Linear search by address. It returns -1 for a null argument or when no row matches.
         */
        public int indexOf(BluetoothDevice bluetoothDevice) {
            for (int i = 0; i < devices.size(); i++) {
                BluetoothDevice device = devices.get(i);
                if (bluetoothDevice != null && bluetoothDevice.getAddress().equals(device.getAddress())) {
                    return i;
                }
            }
            return -1;
        }

        public void addIfAbsent(BluetoothDevice bluetoothDevice) {
            if (!devices.contains(bluetoothDevice)) {
                devices.add(bluetoothDevice);
            }
        }

        @Override
        public int getCount() {
            return devices.size();
        }

        @Override
        public Object getItem(int position) {
            return devices.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0, so nothing here may depend on item ids.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if ( view == null ) {
                view = inflater.inflate(R.layout.simple_list_item_single_choice, parent, false);
            }

            BluetoothDevice bluetoothDevice = (BluetoothDevice) getItem(position);
            if (bluetoothDevice != null) {
                CheckedTextView ctv = (CheckedTextView) view.findViewById(android.R.id.text1);
                String name = PTTBluetoothManager.getInstance().getDeviceAliasName(bluetoothDevice);
                ctv.setText(name);
            }

            return view;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.debug(getClass().getSimpleName(), "onActivityResult requestCode = " + requestCode + " resultCode = " + resultCode  + " data = "+ data);
    }

    @Override
    public void finish() {
        Logger.info(getClass().getSimpleName(), "finish");
        super.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.info(getClass().getSimpleName(), "onCreate");

        instance = this;
        context = this;

        setContentView(R.layout.bluetooth_setting);

        deviceListView = (ListView) findViewById(R.id.setting_bluetooth_list);
        closeButton = (Button) findViewById(R.id.btn_close);
        refreshLayout = (LinearLayout) findViewById(R.id.layout_btn_refresh);
        refreshButton = (Button) findViewById(R.id.btn_refresh);

        closeButton.setOnClickListener(this);
        refreshButton.setOnClickListener(this);
        findViewById(R.id.btn_disconnect).setOnClickListener(this);

        refreshButton.setVisibility(View.VISIBLE);
        refreshLayout.setVisibility(View.VISIBLE);

        deviceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                BluetoothDevice item = (BluetoothDevice) deviceAdapter.getItem(position);
                boolean result = false;

                if (connectedDevice != null && connectedDevice.getAddress().equals(item.getAddress())) {
                    result = PTTBluetoothManager.getInstance().requestBluetoothOff(true);
                    FileLogger.write("UI", "BTN_ConnectToBtDevice", "BluetoothDeviceName= " + item.getName()+ "Disconnect= "+result);
                    if (!result) {
                        showToast(getString(R.string.alert_bluetooth_disconnect_fail));
                    }
                }
                else {
                    result = PTTBluetoothManager.getInstance().requestBluetoothOn(item);
                    FileLogger.write("UI", "BTN_ConnectToBtDevice", "BluetoothDeviceName= " + item.getName()+ "Connect= "+result);
                    if (!result) {
                        showToast(getString(R.string.alert_bluetooth_connect_fail));
                    }
                }

                // Re-marks rows at once. The actual outcome later arrives as handler messages.
                bluetoothStatusRefresh();
            }
        });

        bluetoothStatusRefresh();
    }

    @Override
    protected void onStart() {
        super.onStart();
        Logger.info(getClass().getSimpleName(), "onStart");
    }

    @Override
    protected void onResume() {
        super.onResume();
        Logger.info(getClass().getSimpleName(), "onResume");

        boolean isAutoConnectBluetoothScanning = PTTBluetoothManager.getInstance().isAutoConnectBluetoothScanning();
        boolean isConnecting = PTTBluetoothManager.getInstance().isConnecting();

        FileLogger.write("OS","onResume()", "BluetoothSetting","isAutoConnectBluetoothScanning=" + isAutoConnectBluetoothScanning,"isConnecting=" + isConnecting);

        if (isAutoConnectBluetoothScanning) {
            String deviceAddress = PTTBluetoothManager.getInstance().getAutoConnectBluetoothScanningDevice();
            StringBuffer sb = new StringBuffer();
            sb.append(getString(R.string.alert_bluetooth_connecting));
            if (deviceAddress != null) {
                sb.append("[").append(deviceAddress).append("]");
            }

            showProgress(instance, sb.toString());
        }
        if (isConnecting) {
            BluetoothDevice bluetoothDevice = PTTBluetoothManager.getInstance().getConnectingBluetoothDevice();
            StringBuffer sb = new StringBuffer();
            if (bluetoothDevice != null && bluetoothDevice.getName() != null) {
                sb.append(getString(R.string.alert_bluetooth_connecting));
                sb.append("[").append(bluetoothDevice.getName()).append("]");
            }
            else {
                sb.append(getString(R.string.bluetooth_retry_message));
            }
            showProgress(instance, sb.toString());
        }

        loadPairedDevices();

        // connectedDevice was just refreshed by loadPairedDevices. Syncing here means a device
        // already connected on return is later reported as "disconnected" rather than as a failed
        // connect.
        connectedAddress = connectedDevice != null ? connectedDevice.getAddress() : "";
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logger.info(getClass().getSimpleName(), "onDestroy");

        // Stops the scan whose listener updates this activity's adapter, so no results arrive
        // after destroy. The manager's auto-connect scan is not this screen's and keeps running.
        if (!PTTBluetoothManager.getInstance().isAutoConnectBluetoothScanning()) {
            PTTBluetoothScanner.getInstance().stopBluetoothBLEScan();
        }

        // Dismissing before instance is cleared closes any open progress dialog along with the
        // activity.
        hideProgress();
        instance = null;
        context = null;
    }

    @Override
    public void requestPermission(ArrayList<String> permissionList, int requestCode) {
        Log.d("WalkieTalkie", "requestPermission");
        super.requestPermission(permissionList, requestCode);
    }

    /**
     * Closes any existing dialog first. The new one can be cancelled with back but not by touching
     * outside it. Any exception from building or showing it is logged, not rethrown.
     */
    public void showProgress(Context context,String message) {
        try{
            hideProgress();
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage(message);
            progressDialog.setCancelable(true);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Cancelling aborts the attempt: the link is turned off and, if the manager is
                    // auto-connect scanning, that scan is stopped too.
                    hideProgress();
                    PTTBluetoothManager.getInstance().requestBluetoothOff(true);
                    if (PTTBluetoothManager.getInstance().isAutoConnectBluetoothScanning()) {
                        PTTBluetoothScanner.getInstance().stopBluetoothBLEScan();
                    }
                }
            });
            progressDialog.show();
        }catch(Exception e){
            Logger.error(getClass().getSimpleName(), "showProgress contex : "+context, e);
        }
    }

    /**
     * Safe to call repeatedly; after the first call the field is null and later calls do nothing.
     */
    public void hideProgress() {
        if(progressDialog != null){
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

}
