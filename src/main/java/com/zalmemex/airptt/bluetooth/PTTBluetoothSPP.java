/*
 * Connects to a push-to-talk Bluetooth accessory over a classic RFCOMM serial socket and turns the
 * button frames it sends into press, release, connect and disconnect events. connect() first tears
 * down any earlier link with close2(), opens a socket through createAndConnect(), takes its
 * streams and starts a MessageReceiver thread. That thread reads frames in a loop and answers some
 * of them through send(). The volatile socket and state flags are shared between the caller's
 * thread and the receiver thread. close2() nulls the streams and the socket, which unblocks the
 * pending read and ends the receiver. A receiver uses ownsConnection() to decide whether it may
 * tear down and report a disconnect, so a stale thread does not close a newer connection.
 */
package com.zalmemex.airptt.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.zalmemex.airptt.audio.PTTAudioManager;
import com.zalmemex.airptt.util.FileLogger;
import com.zalmemex.airptt.util.MemoryDumpUtil;
import com.zalmemex.tblock.android.util.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;

public class PTTBluetoothSPP extends PTTBluetooth {
    // SPP 장비
    public static final String SPP_SHP_612 = "SHP-612";
    public static final String SPP_BCP910P = "BCP910P";
    public static final String SPP_SCP860 = "SCP860";
    public static final String SPP_SCP960 = "SCP960";
    public static final String SPP_SHM612 = "SHM-612";
    public static final String SPP_BCP910H = "BCP910H";
    public static final String SPP_UBIWAVE = "UBIWAVE";
    public static final String SPP_SORI_7 = "SORI 7";
    public static final String SPP_UBIWAVE_NPS = "NPS300";
    public static final String SPP_SHM912 = "SHM912";
    public static final String SPP_AHEAD = "Ahead";
    public static final String SPP_NBT912	= "NBT912";
    public static final String SPP_SCP_960 = "SCP-960";
    public static final String SPP_SCP960_PLUS = "SCP-960Plus";
    public static final String SPP_NEW_SCP960_PLUS = "SCP960P";
    public static final String AMI_VOICE = "WT01-201583";
    public static final String SLS_PTT = "SLS-PTT"; // SLS PTT

    // 기본 SPP 리스트
    public static final String[] SPP_DEVICE_ARRAY = {
            SPP_SHP_612,
            SPP_BCP910P,
            SPP_SCP860,
            SPP_SCP960,
            SPP_SHM612,
            SPP_BCP910H,
            SPP_UBIWAVE,
            SPP_SORI_7,
            SPP_UBIWAVE_NPS,
            SPP_SHM912,
            SPP_AHEAD,
            SPP_NBT912,
            SPP_SCP960_PLUS,
            SPP_NEW_SCP960_PLUS,
            AMI_VOICE,
            SLS_PTT,
            };

    /**
     * Read without locking by isConnected() and ownsConnection() on other threads; null whenever
     * no link is open.
     */
    private volatile BluetoothSocket socket = null;
    private InputStream inputStream = null;
    private OutputStream outputStream = null;
    private Thread receiveThread = null;

    /**
     * Set by interruptReceiveThread() and cleared by createReceiveThread2(); while true, the
     * receiver closes and reports a disconnect on its next pass instead of reading.
     */
    private volatile boolean receiveThreadInterrupted = false;
    /**
     * Guards close2() against overlapping runs: a call made while another is still running does
     * nothing and returns false.
     */
    private volatile boolean closing = false;
    /**
     * True only while connect() is opening a socket. close2() clears it, so a close during a
     * connect makes createAndConnect() skip its remaining attempt and makes connect() abort with
     * "connecting cancel.".
     */
    private volatile boolean connecting = false;

    public class MessageReceiver implements Runnable {
        BluetoothDevice bluetoothDevice = null;
        /**
         * Captured when the receiver is built in createReceiveThread2(), which runs after
         * connect() has assigned the new socket, so it identifies the link this thread serves.
         */
        BluetoothSocket receiverSocket = socket;

        /**
         * Example: an old receiver whose read fails after connect() has installed a new socket
         * sees current != receiverSocket and gets false. While a connect is in progress, socket
         * may be null but connecting is true, which also gives false. It is true only for the live
         * socket, or when nothing is open and no connect is pending.
         */
        private boolean ownsConnection() {
            BluetoothSocket current = socket;
            return current == receiverSocket || (current == null && !connecting);
        }

        public MessageReceiver(BluetoothDevice devive) {
            bluetoothDevice = devive;
        }

        @Override
        public void run() {
            Logger.debug(getClass().getSimpleName(), "MessageReceiver run START bluetoothDevice="+bluetoothDevice);
            // Each frame is expected to arrive in a single read; the checks below compare the read
            // count with exact lengths of 5, 6, 7 and 10. Bytes past that count keep their content
            // from earlier reads.
            byte[] recvBuff = new byte[128];

            // The interrupt flag is checked only between reads. A read that is blocked returns
            // through the IOException path once close2() closes the stream.
            while(!Thread.currentThread().isInterrupted()) {
                Logger.debug(getClass().getSimpleName(), "MessageReceiver run receiveThreadInterrupted="+ receiveThreadInterrupted);
                try {
                    if(!receiveThreadInterrupted) {
                        int bytes = inputStream.read(recvBuff);
                        Logger.debug(getClass().getSimpleName(), "MessageReceiver run bytes="+bytes);
                        MemoryDumpUtil.dump(recvBuff, 0, bytes);

                        // 10바이트 "AT-B..." 프레임, 8번째 바이트가 'N'이면 눌림, 'R'이면 놓임
                        if(bytes == 10 && recvBuff[0] == 0x41 && recvBuff[1] == 0x54 && recvBuff[2] == 0x2d && recvBuff[3] == 0x42) {
                            // Any other value at offset 7 leaves the frame ignored.
                            if(recvBuff[7] == 0x4e) {
                                sendEvent(PTTBluetoothManager.BT_MSG_EVENT_BTN_PRESS, bluetoothDevice);
                            } else if(recvBuff[7] == 0x52) {
                                sendEvent(PTTBluetoothManager.BT_MSG_EVENT_BTN_RELEASE, bluetoothDevice);
                            }
                        }

                        // '<' 로 시작하는 프레임
                        if(recvBuff[0] == 0x3c) {
                            // '<' frames have 7 bytes ending in '>'. A reply repeats the command
                            // byte at offset 3 and sets offset 1 to 0x01. Here commands 0x01 and
                            // 0x02 are answered, and 0x02 reports a press.
                            if(recvBuff[1] == 0x00 && recvBuff[2] == 0x00 && recvBuff[3] == 0x01) {
                                byte resp[] = new byte[] {
                                        0x3c, 0x01, 0x00, 0x01, 0x00, (byte)0xc8, 0x3e
                                };

                                // The reply is written on this receiver thread. If close2() has
                                // already nulled outputStream, send() drops it silently.
                                send(resp);
                            }

                            if(recvBuff[1] == 0x00 && recvBuff[2] == 0x00 && recvBuff[3] == 0x02) {
                                byte resp[] = new byte[] {
                                        0x3c, 0x01, 0x00, 0x02, 0x00, (byte)0xc8, 0x3e
                                };

                                send(resp);
                                // The acknowledgement goes out before the press event is raised.
                                sendEvent(PTTBluetoothManager.BT_MSG_EVENT_BTN_PRESS, bluetoothDevice);
                            }

                            if(recvBuff[1] == 0x02 && recvBuff[2] == 0x00) {
                                byte command = recvBuff[3];
                            }

                            if(recvBuff[1] == 0x02 && recvBuff[2] == 0x00) {
                                byte value = recvBuff[3];
                            }

                            // Command 0x06 is acknowledged but raises no event.
                            if(recvBuff[1] == 0x00 && recvBuff[2] == 0x00 && recvBuff[3] == 0x06) {
                                byte resp[] = new byte[] {
                                        0x3c, 0x01, 0x00, 0x06, 0x01, (byte)0x90, 0x3e
                                };

                                send(resp);
                            }

                            // This header matches the frame that sendNotifyPTTIdle() writes to the
                            // device.
                            if(recvBuff[1] == 0x02 && recvBuff[2] == 0x00 && recvBuff[3] == 0x07) {
                                sendEvent(PTTBluetoothManager.BT_MSG_EVENT_BTN_RELEASE, bluetoothDevice);
                            }

                            if(recvBuff[1] == 0x02 && recvBuff[2] == 0x00) {
                                byte value = recvBuff[3];
                            }
                        }

                        // A 7-byte '<' frame also reaches the bytes == 7 branch. It starts with
                        // 0x3c, so the 0x01 test there fails and it is not counted twice.
                        if(bytes == 5) {
                            if(recvBuff[0] == 0x02 && recvBuff[1] == 0x42 && recvBuff[2] == 0x30) { // B0
                                sendEvent(PTTBluetoothManager.BT_MSG_EVENT_BTN_PRESS, bluetoothDevice);
                            } else if(recvBuff[0] == 0x02 && recvBuff[1] == 0x42 && recvBuff[2] == 0x31) { // B1
                                sendEvent(PTTBluetoothManager.BT_MSG_EVENT_BTN_RELEASE, bluetoothDevice);
                            }
                        } else if(bytes == 6) {
                            // Decoded with the platform default charset, which is enough for plain
                            // ASCII. Example: the six bytes of "+PTT=P" give a press and "+PTT=R"
                            // gives a release.
                            String fmSeekString = new String(recvBuff, 0, bytes);

                            if(fmSeekString.equals("+PTT=P")) {
                                sendEvent(PTTBluetoothManager.BT_MSG_EVENT_BTN_PRESS, bluetoothDevice);
                            } else if(fmSeekString.equals("+PTT=R")) {
                                sendEvent(PTTBluetoothManager.BT_MSG_EVENT_BTN_RELEASE, bluetoothDevice);
                            }
                        } else if(bytes == 7) {
                            // The first five bytes must match this fixed header. Byte 5 then
                            // selects press (0x01) or release (0x00); any other value is ignored.
                            if(recvBuff[0] == 0x01 && recvBuff[1] == (byte) 0xcd && recvBuff[2] == (byte) 0xff && recvBuff[3] == (byte) 0xcd && recvBuff[4] == 0x01) {
                                if(recvBuff[5] == 0x01) {
                                    sendEvent(PTTBluetoothManager.BT_MSG_EVENT_BTN_PRESS, bluetoothDevice);
                                } else if(recvBuff[5] == 0x00) {
                                    sendEvent(PTTBluetoothManager.BT_MSG_EVENT_BTN_RELEASE, bluetoothDevice);
                                }
                            }
                        }
                    } else {
                        // close2() runs before the event is sent, so the link is already torn down
                        // when the disconnect is reported.
                        close2();
                        sendEvent(PTTBluetoothManager.BT_MSG_EVENT_DISCONNECTED, bluetoothDevice);
                    }
                } catch(IOException e) {
                    // Closing the socket from close2() unblocks the pending read with an
                    // IOException, so this path also runs on a normal disconnect. It reports event
                    // 2, unless a newer connection has replaced this one, and ends the loop.
                    Logger.error(getClass().getSimpleName(), "MessageReceiver IOException bluetoothDevice="+bluetoothDevice, e);
                    if(ownsConnection()) {
                        close2();
                        sendEvent(PTTBluetoothManager.BT_MSG_EVENT_DISCONNECTED, bluetoothDevice);
                    }
                    break;
                } catch(Exception e) {
                    // Any other failure, such as a runtime error raised while sending an event, is
                    // handled like an I/O error.
                    Logger.error(getClass().getSimpleName(), "MessageReceiver Exception bluetoothDevice="+bluetoothDevice, e);
                    if(ownsConnection()) {
                        close2();
                        sendEvent(PTTBluetoothManager.BT_MSG_EVENT_DISCONNECTED, bluetoothDevice);
                    }
                    break;
                }
            }

            bluetoothDevice = null;
            Logger.debug(getClass().getSimpleName(), "MessageReceiver run END bluetoothDevice="+bluetoothDevice);
        }
    }

    /**
     * Marks this transport as classic, not BLE, and sets the inherited timeout to 6000 and the
     * retry limit to 3.
     */
    public PTTBluetoothSPP() {
        isBLE = false;
        connectionTimeout = 6000;
        connectionRetryMaxCount = 3;
    }

    /**
     * Makes up to two attempts and returns a connected socket, or null. The first opens an
     * insecure RFCOMM socket to the SPP UUID. If that fails, the second calls the hidden
     * createRfcommSocket on channel 1 through reflection. Each attempt runs only while connecting
     * is still true, so a concurrent close2() cancels the attempts that have not started yet.
     * connect() blocks, so this can take as long as both attempts together.
     */
    private BluetoothSocket createAndConnect(BluetoothDevice device) {
        Logger.debug(getClass().getSimpleName(), "createAndConnect start device="+device.getAddress());

        BluetoothSocket mSocket =  null;
        boolean connected = false;
        String exceptionMsg = "";

        if(connecting) {
            // 1. CreateInsecureRfcommSocketToServiceRecord SPP UUID To Connection
            long startTime = System.currentTimeMillis();

            try {
                mSocket = device.createInsecureRfcommSocketToServiceRecord(PTTBluetoothManager.SPP_UUID);
                Logger.debug(getClass().getSimpleName(), "createAndConnect createInsecureRfcommSocketToServiceRecord connect test.");
                mSocket.connect();
                connected = true;
            } catch (Exception e) {
                Logger.error(getClass().getSimpleName(), "createAndConnect createInsecureRfcommSocketToServiceRecord Exception device="+device, e);
                // The failed socket is closed and nulled, so the second attempt starts fresh and
                // the final cleanup does not close it again.
                if(mSocket != null) {
                    try{ mSocket.close(); } catch (Exception ce) {}
                    mSocket = null;
                }
            }

            FileLogger.write("OS", "connect()", "BTConnect", "SPP", "createAndConnect 1 connected="+connected, "connecting="+connecting, "exceptionMsg="+exceptionMsg, "time="+(System.currentTimeMillis()-startTime));
        }

        if(connecting && !connected) {	// 2. Manually Create RfCommSocket To Connection (Reflection - RfcommSocket)
            long startTime = System.currentTimeMillis();

            try {
                // A missing or inaccessible method throws here and is caught, leaving connected
                // false.
                Method m = device.getClass().getMethod("createRfcommSocket", new Class[] {int.class});
                Object o = m.invoke(device, 1);

                mSocket = (BluetoothSocket)o;
                Logger.debug(getClass().getSimpleName(), "createAndConnect createRfcommSocket connect test.");
                mSocket.connect();
                connected = true;
            } catch (Exception e) {
                Logger.error(getClass().getSimpleName(), "createAndConnect createRfcommSocket Exception device="+device, e);
                exceptionMsg = e.getMessage();
            }

            FileLogger.write("OS", "connect()", "BTConnect", "SPP", "createAndConnect 2 connected="+connected, "connecting="+connecting, "exceptionMsg="+exceptionMsg, "time="+(System.currentTimeMillis()-startTime));
        }

        // Example: the first attempt fails, and reflection creates a socket whose connect() then
        // throws. mSocket is non-null while connected is false, so it is closed here and null is
        // returned. A caller never receives an unconnected socket.
        if(!connected) {
            if(mSocket != null) {
                try{ mSocket.close(); mSocket = null; } catch (Exception e) {}
            }
        }
        Logger.debug(getClass().getSimpleName(), "createAndConnect end connected="+connected);
        return mSocket;
    }

    // 블루투스 키트로 데이터 전송
    private void send(byte[] buff) {
        // Writes the whole buffer on the calling thread. A write error is only logged and does not
        // trigger a disconnect. buff must not be null.
        Logger.debug(getClass().getSimpleName(), "send");
        MemoryDumpUtil.dump(buff, 0, buff.length);

        if(outputStream != null) {
            try {
                outputStream.write(buff);
            } catch (IOException e) {
                Logger.error(getClass().getSimpleName(), "send, exception", e);
            }
        }
    }

    /**
     * Returns true when the teardown ran to the end. It returns false when another close was
     * already running or a step threw. connecting is cleared first so that a concurrent connect()
     * aborts. Each stream and the socket are closed separately with their IOException ignored, so
     * one failure does not skip the rest. Closing the socket unblocks the receiver's read.
     */
    private boolean close2() {
        Logger.debug(getClass().getSimpleName(), "close() START closing="+closing+", connecting="+connecting);
        boolean bRet = false;

        if(!closing) {
            closing = true;

            try {
                Logger.debug(getClass().getSimpleName(), "close() 111");
                connecting = false;
                // After this, getConnectedDevice() returns null and bluetoothSpeakerOn/Off send
                // nothing.
                mDevice = null;
                interruptReceiveThread();

                Logger.debug(getClass().getSimpleName(), "close() 222");
                if(inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) { }

                    inputStream = null;
                }

                Logger.debug(getClass().getSimpleName(), "close() 333");
                if(outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (IOException e) { }

                    outputStream = null;
                }

                Logger.debug(getClass().getSimpleName(), "close() 444");
                if (socket != null) {
                    try {
                        socket.close();
                    } catch (IOException e) { }

                    socket = null;
                }
                bRet = true;

                Logger.debug(getClass().getSimpleName(), "close() 555");
                Logger.debug(getClass().getSimpleName(), "close() 666");
            } catch (Exception e) {
                Logger.error(getClass().getSimpleName(), "close Exception", e);
            } finally {
                closing = false;
            }
        }

        Logger.debug(getClass().getSimpleName(), "close() END closing="+closing+", result="+bRet);
        return bRet;
    }

    /**
     * Always sets the flag. It interrupts only a live thread that is not already interrupted, and
     * then drops the reference, so a repeated call does not interrupt it again.
     */
    private void interruptReceiveThread() {
        Logger.debug(getClass().getSimpleName(), "interuptReceiveThread() start");
        try{
            receiveThreadInterrupted = true;

            if(receiveThread != null && (false == receiveThread.isInterrupted()) && receiveThread.isAlive()) {
                Logger.debug(getClass().getSimpleName(), "kill receiveThread");
                receiveThread.interrupt();
                receiveThread = null;
            }
        } catch(Exception e) {
            Logger.error(getClass().getSimpleName(), "interuptReceiveThread Exception", e);
        }
        Logger.debug(getClass().getSimpleName(), "interuptReceiveThread() end");
    }

    /**
     * Must run after connect() has set the socket and streams, because the receiver captures the
     * socket when it is built and then reads inputStream.
     */
    private void createReceiveThread2(BluetoothDevice device) {
        Logger.debug(getClass().getSimpleName(), "createReceiveThread() device="+device);
        try {
            interruptReceiveThread();

            // The flag is cleared before start(), because interruptReceiveThread() above has
            // just set it to true and the new receiver must not see it.
            receiveThreadInterrupted = false;
            receiveThread = new Thread(new MessageReceiver(device), "Thread_MessageReceiver");
            receiveThread.start();
        } catch(Exception e) {
            Logger.error(getClass().getSimpleName(), "interuptReceiveThread Exception", e);
        }
    }

    @Override
    public void bluetoothSpeakerOff() {
        Logger.debug(getClass().getSimpleName(), "bluetoothSpeakerOff");
        // Applies only when the connected device's name is exactly "SCP960" and SCO audio is on;
        // it then sends the idle notification.
        if(mDevice != null && mDevice.getName().equals("SCP960")) { // SCP960
            if( PTTAudioManager.getInstance().isBluetoothScoOn() ) {
                sendNotifyPTTIdle();
            }
        }
    }

    @Override
    public void bluetoothSpeakerOn() {
        Logger.debug(getClass().getSimpleName(), "bluetoothSpeakerOn");
        if(mDevice != null && mDevice.getName().equals("SCP960")) { // SCP960
            if( PTTAudioManager.getInstance().isBluetoothScoOn() ) {
                sendNotifyRX();
            }
        }
    }

    @Override
    public synchronized boolean connect(BluetoothDevice device) {
        Logger.debug(getClass().getSimpleName(), "connect device="+device);
        boolean bRet = false;

        // 이전 장비에 입력된 모든 스트림 close()
        close2();

        // An ongoing discovery scan slows RFCOMM connects, so it is cancelled first.
        if(BluetoothAdapter.getDefaultAdapter() != null && BluetoothAdapter.getDefaultAdapter().isDiscovering()) {
            BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
        }

        try {
            Logger.debug(getClass().getSimpleName(), "connect 111 mSocket="+socket);

            // Set after close2(), because close2() clears it.
            connecting = true;
            socket = createAndConnect(device);
            Logger.debug(getClass().getSimpleName(), "connect 111 connecting="+connecting+", mSocket="+socket);

            // A disconnect() during createAndConnect() clears connecting. The throw leads to
            // close2() in the catch, which also closes any socket just assigned.
            if(!connecting) {
                throw new Exception("connecting cancel.");
            }

            // 장비와 연결 성공한 경우
            if(socket != null) {
                Logger.debug(getClass().getSimpleName(), "connect 222");
                // Both streams are taken before the receiver starts, since it reads inputStream
                // right away and replies through outputStream.
                outputStream = socket.getOutputStream();
                inputStream = socket.getInputStream();

                // Connection확인
                createReceiveThread2(device);

                // device 등록
                sendEvent(PTTBluetoothManager.BT_MSG_EVENT_CONNECTED, device);
                mDevice = device;
                bRet = true;
            }
        } catch(Exception e) {
            Logger.error(getClass().getSimpleName(), "connect Exception device="+device, e);
            close2();
        } finally {
            // Whatever the outcome, connecting is false once connect() returns.
            connecting = false;
            FileLogger.write("OS", "connect()", "BTConnect", device != null ? device.getName() : "none", "result="+bRet);
        }

        Logger.debug(getClass().getSimpleName(), "connect end");
        return bRet;
    }

    @Override
    public boolean disconnect() {
        Logger.debug(getClass().getSimpleName(), "disconnect()");
        // For an SCP960 with SCO on, this sends the RX notification while the output stream is
        // still open; close2() then tears down, and its result is returned.
        bluetoothSpeakerOn();
        return close2();
    }

    @Override
    public BluetoothDevice getConnectedDevice() {
        Logger.debug(getClass().getSimpleName(), "getConnectedDevice() mDevice="+mDevice);
        return mDevice;
    }

    @Override
    public boolean isConnected() {
        // Copied to a local first, because close2() on another thread may null the field between
        // the check and the call.
        BluetoothSocket currentSocket = socket;
        return currentSocket!=null && currentSocket.isConnected();
    }

    @Override
    public boolean isConnecting() {
        return connecting;
    }

    /**
     * Sends the 7-byte '<' frame with command 0x07; it does nothing when no output stream is open.
     */
    public void sendNotifyPTTIdle() {
        Logger.debug(getClass().getSimpleName(), "sendNotifyPTTIdle");

        byte buff[] = new byte[] {
                0x3c, 0x02, 0x00, 0x07, 0x00, 0x00, 0x3e
        };

        if(outputStream != null) {
            send(buff);
        }
    }

    /**
     * Same frame layout as sendNotifyPTTIdle() but with command 0x03; it does nothing when no
     * output stream is open.
     */
    public void sendNotifyRX() {
        Logger.debug(getClass().getSimpleName(), "sendNotifyRX");

        byte buff[] = new byte[] {
                0x3c, 0x02, 0x00, 0x03, 0x00, 0x00, 0x3e
        };

        if(outputStream != null) {
            send(buff);
        }
    }
}
