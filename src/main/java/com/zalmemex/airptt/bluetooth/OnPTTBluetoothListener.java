/*
 * Callback contract for a PTT Bluetooth device link: connect, connecting and disconnect changes
 * and button press and release, each with its device, plus a reconnection-scan state code.
 */
package com.zalmemex.airptt.bluetooth;

import android.bluetooth.BluetoothDevice;

public interface OnPTTBluetoothListener {
    public void onDisconnected(BluetoothDevice device);

    public void onConnected(BluetoothDevice device);

    public void onConnecting(BluetoothDevice device);

    public void onButtonPress(BluetoothDevice device);

    public void onButtonRelease(BluetoothDevice device);

    public void onReConnectionBluetoothScanning(int state);
}
