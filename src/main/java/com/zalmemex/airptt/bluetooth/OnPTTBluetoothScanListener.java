/*
 * Scan callbacks: one for each device found, then the whole list at the end.
 */
package com.zalmemex.airptt.bluetooth;

import android.bluetooth.BluetoothDevice;

import java.util.List;

public interface OnPTTBluetoothScanListener {

    public void onBluetoothScanResult(BluetoothDevice sd);

    public void onBluetoothScanFinished(List<BluetoothDevice> list);
}
