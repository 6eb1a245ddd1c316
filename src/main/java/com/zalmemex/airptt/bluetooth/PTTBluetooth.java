/*
 * Abstract base for one Bluetooth PTT device link. Subclasses implement connect, disconnect and
 * the state queries, and report outcomes asynchronously as Handler messages. The owner sets the
 * handler with setBluetoothEventHandler, and the context with setApplicationContext, before
 * connecting. Without a handler, every event is only logged and then dropped.
 */
package com.zalmemex.airptt.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.zalmemex.tblock.android.util.Logger;

public abstract class PTTBluetooth {
    /**
     * Receives every event; it stays null until setBluetoothEventHandler is called.
     */
    Handler bluetoothEventHandler = null;
    protected boolean isBLE = false;
	protected Context context = null;
	protected int connectionTimeout = 2000;		// PTTBluetoothBLE - 6000
	protected int connectionRetryMaxCount = 2;	// PTTBluetoothBLE - 3
	protected BluetoothDevice mDevice = null;

    public abstract boolean isConnecting();

    public abstract boolean isConnected();

    public abstract boolean connect(BluetoothDevice device);

    public abstract boolean disconnect();

    public abstract void bluetoothSpeakerOn();

    public abstract void bluetoothSpeakerOff();
    
    public abstract BluetoothDevice getConnectedDevice();

    /**
     * Puts the event code in what, the two integer arguments in arg1 and arg2 and the device in
     * obj, then queues the message on the handler.
     */
    protected void sendEvent(int what, int arg1, int arg2, BluetoothDevice device) {
        Logger.debug(getClass().getSimpleName(), "sendEvent what=" + what + ", arg1=" + arg1 + ", arg2=" + arg2 + ", device=" + device);
        if (bluetoothEventHandler != null) {
            Message msg = Message.obtain();
            msg.what = what;
            msg.arg1 = arg1;
            msg.arg2 = arg2;
            msg.obj = device;
            bluetoothEventHandler.sendMessage(msg);
        }
    }

    protected void sendEvent(int what, int arg1, BluetoothDevice device) {
        sendEvent(what, arg1, 0, device);
    }

    protected void sendEvent(int what, BluetoothDevice device) {
        sendEvent(what, 0, 0, device);
    }

    /**
     * Posts the event after delay milliseconds; arg1 and arg2 stay 0, as Message.obtain returns
     * them.
     */
    protected void sendEventDelay(int what, BluetoothDevice device, int delay) {
        Logger.debug(getClass().getSimpleName(), "sendEvent what=" + what + ", device=" + device);
        if (bluetoothEventHandler != null) {
            Message msg = Message.obtain();
            msg.what = what;
            msg.obj = device;
            bluetoothEventHandler.sendMessageDelayed(msg, delay);
        }
    }

    public void setApplicationContext(Context context) {
        this.context = context;
    }

    public void setBluetoothEventHandler(Handler bluetoothEventHandler) {
        this.bluetoothEventHandler = bluetoothEventHandler;
    }
}
