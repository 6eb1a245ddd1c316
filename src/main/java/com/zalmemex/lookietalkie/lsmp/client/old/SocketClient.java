/*
 * Holds the single client connection and its shared state. connect opens a plain or TLS socket and
 * starts a MessageReceiver, which sends the login and feeds incoming packets to the
 * PacketDispatcher; sendAsync checks that the link still looks alive and hands each packet to a
 * fresh PacketSender thread that calls writePacket; startKeepAliveThread runs a KeepAliveSender.
 * The receiver writes responseKeepAliveTime and writePacket writes sentKeepAliveTime, and
 * sendAsync compares the two to judge liveness. closeSocket stops both worker threads, closes the
 * streams and clears state, settings and session key, so those must be set again before reuse.
 */
package com.zalmemex.lookietalkie.lsmp.client.old;

import android.os.Handler;

import com.zalmemex.ssl.TrustSocketFactory;
import com.zalmemex.lookietalkie.lsmp.client.EventDispatcher;
import com.zalmemex.lookietalkie.lsmp.client.old.packet.KeepAlivePacket;
import com.zalmemex.lookietalkie.lsmp.client.old.packet.LsmpPacket;
import com.zalmemex.lookietalkie.lsmp.client.old.packet.ConnectPacket;
import com.zalmemex.lookietalkie.lsmp.client.old.util.HexUtil;
import com.zalmemex.lookietalkie.lsmp.client.old.util.LogWrapper;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class SocketClient {
    private static SocketClient instance         = null;
    private Socket              socket           = null;
    DataInputStream             inputStream      = null;
    private DataOutputStream    outputStream     = null;
    PacketDispatcher            encoder          = null;
    private Handler             handler          = null;
    private Thread              receiveThread    = null;
    /**
     * Raised by interruptReceiveThread and checked by MessageReceiver after every read, since a
     * blocking socket read may not notice an interrupt.
     */
    boolean                     receiveThreadInterrupted;
    private Thread              keepAliveThread  = null;

    /**
     * True only while closeSocket is stopping the worker threads; MessageReceiver reads it when
     * deciding whether to close the socket itself.
     */
    boolean                     closeRequested  = false;
    /**
     * Cleared while one PacketSender writes, so other writers wait instead of interleaving bytes
     * on the stream.
     */
    private boolean             writeChannelReady= true;

    private String              serverIp             = null;
    private int                 serverPort           = 0;
    private int                 connectionTimeout    = 3000;
    private int                 soTimeout            = 60000;
    private int                 maxConnectionRetryCount = 1;
    private int                 maxSendRetryCount    = 1;
    private boolean             useSsl               = false;
    /**
     * In milliseconds; startKeepAliveThread derives it from the keepAliveInterval setting.
     */
    int                         keepAliveIntervalTime= 60000;

    /**
     * 0 after close or a receive failure, 1 while connect runs, 2 once connect succeeds;
     * MessageReceiver also checks for 3.
     */
    int                         state                = 0;
    private String              sessionKey           = null;
    ConnectPacket           loginPacket          = null;
    private SettingsStore       settings             = new SettingsStore();
    /**
     * Time the last keep-alive reply arrived, set by MessageReceiver; the field below holds the
     * time the last keep-alive was written, set by writePacket. closeSocket resets both to 0.
     */
    long                        responseKeepAliveTime= 0;
    private long                sentKeepAliveTime    = 0;
    /**
     * Sent as the token of the next keep-alive, then cleared once that keep-alive is accepted.
     */
    private String              pendingLocation      = "";
    private boolean             keepAliveEnabled     = true;
    /**
     * Guards closeSocket against nested calls on the same thread, which its reentrant synchronized
     * lock would let through.
     */
    private boolean             closing              = false;
    /**
     * When false, a failing MessageReceiver leaves the socket as it is instead of closing it.
     */
    boolean                     autoReconnect        = true;

    private SocketClient() {
    }

    /**
     * Reads four bytes as a big-endian int; the & 0xff keeps a negative byte from sign-extending.
     * Example: 00 00 01 2C gives 300, and 80 00 00 00 gives Integer.MIN_VALUE.
     */
    public static int toInt(byte b0, byte b1, byte b2, byte b3) {
        return (b0 & 0xff) << 24 | (b1 & 0xff) << 16 | (b2 & 0xff) << 8 | b3 & 0xff;
    }

    /**
     * Lazily creates the one instance on first call.
     */
    public static SocketClient getInstance() {
        if (instance == null) instance = new SocketClient();
        return instance;
    }

    /**
     * Interrupts the receiver and sets receiveThreadInterrupted without waiting for it to stop;
     * the reference is dropped so connect can start a new thread.
     */
    private void interruptReceiveThread() {
        LogWrapper.debug(getClass().getSimpleName(), "interuptReceiveThread()");
        try {
            if ((receiveThread != null) && (!receiveThread.isInterrupted())
                    && (receiveThread.isAlive())) {
                LogWrapper.debug(getClass().getSimpleName(), "kill receiveThread");
                receiveThread.interrupt();
                receiveThreadInterrupted = true;
                receiveThread = null;
            }
        } catch (Exception ex) {
            LogWrapper.warnWithThrowable(getClass().getSimpleName(), "interuptReceiveThread Exception", ex);
        }
    }

    /**
     * Blocks the caller, re-interrupting every 100 ms until the keep-alive thread has ended. When
     * that thread itself gets here through closeSocket, its own sleep throws because it was just
     * interrupted, and the catch ends the wait.
     */
    private void interruptKeepAliveSender() {
        LogWrapper.debug(getClass().getSimpleName(), "interuptKeepAliveSender()");
        if ((keepAliveThread != null) && (!keepAliveThread.isInterrupted())
                && (keepAliveThread.isAlive())) {
            LogWrapper.debug(getClass().getSimpleName(), "kill keepAliveThread");
            keepAliveThread.interrupt();
            while ((keepAliveThread != null) && (keepAliveThread.isAlive())) {
                try {
                    keepAliveThread.interrupt();
                    LogWrapper.debug(getClass().getSimpleName(), "interupting keepAliveThread");
                    Thread.sleep(100L);
                } catch (Exception e) {
                    e.printStackTrace();
                    break;
                }
            }
            keepAliveThread = null;
        }
    }

    /**
     * Returns the keepAliveInterval setting plus 5, which both callers treat as seconds; 60000 is
     * returned only when settings is null.
     */
    private int getKeepAliveTimeout() {
        int timeout = 60000;
        if (settings != null) timeout = settings.getInt("keepAliveInterval") + 5;
        return timeout;
    }

    /**
     * Uses SHA-512 when the authenticate_digest setting says so in any letter case, otherwise MD5:
     * the password is hashed first unless already hashed, then the session key is prefixed and the
     * result hashed again, so setSessionKey must come first.
     */
    public final String digest(String passwd, boolean isAlreadyDigested) {
        if ("SHA-512".equalsIgnoreCase(settings.getString("authenticate_digest", "md5"))) {
            if (!isAlreadyDigested) passwd = EventDispatcher.sha512Hex(passwd);
            return EventDispatcher.sha512Hex(sessionKey + passwd);
        } else {
            if (!isAlreadyDigested) passwd = EventDispatcher.md5Hex(passwd);
            return EventDispatcher.md5Hex(sessionKey + passwd);
        }
    }

    public final void setState(int state) {
        this.state = state;
    }

    /**
     * Both retry counts are reset to 1, so connect makes one attempt and writePacket one write.
     */
    public final void configure(int connectionTimeout, int soTimeout, boolean bSSL) {
        this.connectionTimeout = connectionTimeout;
        this.soTimeout = soTimeout;
        this.maxConnectionRetryCount = 1;
        this.maxSendRetryCount = 1;
        this.useSsl = bSSL;
        if (LogWrapper.isDebugEnabled()) {
            LogWrapper.debug(getClass().getSimpleName(), "connectionTimeout=" + this.connectionTimeout);
            LogWrapper.debug(getClass().getSimpleName(), "soTimeout=" + this.soTimeout);
            LogWrapper.debug(getClass().getSimpleName(), "maxConnectionRetryCount=" + this.maxConnectionRetryCount);
            LogWrapper.debug(getClass().getSimpleName(), "maxSendRetryCount=" + this.maxSendRetryCount);
            LogWrapper.debug(getClass().getSimpleName(), "bisSSL=" + this.useSsl);
        }
    }

    /**
     * Must run before connect: the dispatcher built here is used by MessageReceiver to decode and
     * by writePacket to encode.
     */
    public final void setHandler(Handler f1) {
        this.handler = f1;
        encoder = new PacketDispatcher(this.handler);
    }

    /**
     * The login packet is stored for MessageReceiver, which sends it once the new receive thread
     * starts.
     */
    public final synchronized void connect(ConnectPacket loginPacket) {
        closeRequested = false;
        autoReconnect = true;
        this.loginPacket = loginPacket;
        for (int retryCount = 0; retryCount < maxConnectionRetryCount; ++retryCount) {
            state = 1;
            try {
                // Closing first drops any old socket and threads; it also sets state to 0, which
                // is why state is set to 1 again below.
                closeSocket();
                if (LogWrapper.isDebugEnabled())
                    LogWrapper.debug(getClass().getSimpleName(), "new connecting(" + (retryCount + 1) + ") serverIp=" + this.serverIp + ", serverPort="
                            + this.serverPort);
                state = 1;
                if (useSsl) {
                    // no key store: the server certificate is checked against the system CAs
                    TrustSocketFactory lSSLFactory = new TrustSocketFactory(null);
                    socket = lSSLFactory.createSocket();
                } else {
                    socket = new Socket();
                }
                socket.connect(new InetSocketAddress(serverIp, serverPort), connectionTimeout);
                socket.setSoTimeout(soTimeout);
                socket.setKeepAlive(true);
                socket.setTcpNoDelay(true);
                socket.setSoLinger(false, -1);
                // closeSocket has just set both streams to null, so these wrap the new socket's
                // streams.
                if (inputStream == null) inputStream = new DataInputStream(socket.getInputStream());
                if (outputStream == null) outputStream = new DataOutputStream(socket.getOutputStream());
                LogWrapper.debug(getClass().getSimpleName(), "createReceiveThread()");
                interruptReceiveThread();
                receiveThread = new Thread(new MessageReceiver(this), "Thread_MessageReceiver");
                receiveThread.start();
                receiveThreadInterrupted = false;
                break;
            } catch (Exception e) {
                LogWrapper.error(getClass().getSimpleName(), "connect Exception", e);
            } finally {
                LogWrapper.debug(getClass().getSimpleName(), "connect end");
            }
        }
        // Success is judged from the socket and streams rather than from the loop, so a failed
        // attempt falls through to posting 900101.
        if ((inputStream == null) || (outputStream == null) || (socket == null)
                || (!socket.isConnected())) {
            EventDispatcher.postToHandler(900101, -1, null);

            smartReconnect();
        } else {
            state = 2;
        }
    }

    public final void setSessionKey(String sessionKey) {
        this.sessionKey = sessionKey;
    }

    public final void setServer(String ip, int port) {
        this.serverIp = ip;
        this.serverPort = port;
    }

    public final void setServerWithSsl(String ip, int port, boolean bSSL) {
        this.serverIp = ip;
        this.serverPort = port;
        this.useSsl = bSSL;
    }

    /**
     * Merges every entry of every map in the list into a freshly cleared store; each value is cast
     * to String, so a value of any other type throws ClassCastException.
     */
    public final void loadSettings(List settings) {
        if (this.settings == null) this.settings = new SettingsStore();
        this.settings.clear();
        for (Map setting : (List<Map>) settings) {
            for (String key : (Set<String>) setting.keySet()) {
                this.settings.put(key, (String) setting.get(key));
            }
        }
    }

    /**
     * Returns true once the packet has been handed to a sender thread, not once it has been
     * written.
     */
    public final boolean sendAsync(LsmpPacket packet) {
        boolean haveSend = false;
        LogWrapper.debug(getClass().getSimpleName(), "send packet=" + packet);
        // A null session key fails at once and closes the connection; MessageReceiver sends its
        // login with an empty key to get past this.
        if (packet.getSessionKey() == null) {
            LogWrapper.debug(getClass().getSimpleName(), "send packet.getSessionId()="
                    + packet.getSessionKey());
            EventDispatcher.postToHandler(900101, -1, null);
            closeSocket();
        } else {
            // With keepAliveIntervalTime at 60000, a keep-alive written at T with no reply yet
            // makes the socket inactive from T+59001 on; a reply recorded more than 10 s after the
            // last write does the same.
            boolean socketActive = false;

            LogWrapper.debug(getClass().getSimpleName(), "isActiveSocket socket=" + socket
                    + ", socket.isConnected()=" + (socket != null ? Boolean.valueOf(socket.isConnected()) : null)
                    + ", socket.isClosed()=" + (socket != null ? Boolean.valueOf(socket.isClosed()) : null)
                    + ", responseKeepAliveTime=" + responseKeepAliveTime + ", sentKeepAliveTime="
                    + sentKeepAliveTime + ", keepAliveIntervalTime=" + keepAliveIntervalTime
                    + ", total1=" + (sentKeepAliveTime - responseKeepAliveTime) + ", total2="
                    + (responseKeepAliveTime - sentKeepAliveTime));
            // the socket only counts as active while keep-alive replies keep pace with the requests
            if ((socket == null) || (!socket.isConnected())
                    || ((0L < responseKeepAliveTime) && (responseKeepAliveTime - sentKeepAliveTime > 10000L))
                    || ((sentKeepAliveTime > responseKeepAliveTime)
                            && (System.currentTimeMillis() - sentKeepAliveTime > keepAliveIntervalTime - 1000)))
                socketActive = false;
            else{
                socketActive = true;
            }

            if (!socketActive) {
                LogWrapper.warn(getClass().getSimpleName(), "isActiveSocket is false timeover reconnect~~");
                LogWrapper.warn(getClass().getSimpleName(), "isActiveSocket is false timeover reconnect~~");
                LogWrapper.warn(getClass().getSimpleName(), "isActiveSocket is false timeover reconnect~~");
                // Clearing autoReconnect first means the receiver, when its read fails after the
                // close, leaves the socket alone.
                autoReconnect = false;
                closeSocket();
                smartReconnect();
            }
            if (socketActive) {
                Thread t = new Thread(new PacketSender(this, packet));
                t.start();
                t.setPriority(Thread.MAX_PRIORITY);
                haveSend = true;
            } else {
                EventDispatcher.postToHandler(900101, -1, null);
            }
        }
        LogWrapper.debug(getClass().getSimpleName(), "send END");
        return haveSend;
    }

    public final Handler getHandler() {
        if (instance != null) return handler;
        return null;
    }

    /**
     * Runs on a PacketSender thread. It waits up to 100 times 50 ms, 5 seconds in all, while state
     * is 1 for any command but 1 and 2, or while another writer holds the channel; if the wait
     * runs out it returns without posting an event.
     */
    public final void writePacket(LsmpPacket packet) {
        LogWrapper.debug(getClass().getSimpleName(), "sendPacket packet=" + packet);
        int cmd = packet.getHeader().command;
        byte[] command = { (byte) cmd };
        LogWrapper.debug(getClass().getSimpleName(), "send command : " + HexUtil.toHexString(command));
        ByteBuffer sendPacket = encoder.packetize(packet);
        if (sendPacket != null) {
            ((Buffer) sendPacket).flip();
            for (int retryCount = 0; retryCount < maxSendRetryCount; ++retryCount) {
                // writeChannelReady keeps concurrent sender threads from writing at the same time
                try {
                    for (int connectWaitCount = 0; connectWaitCount < 100; ++connectWaitCount) {
                        if ((state == 1)
                                && (1 != cmd)
                                && (2 != cmd)) {
                            Thread.sleep(50L);
                            LogWrapper.debug(getClass().getSimpleName(), "SERVER_CONNECTING");
                        } else {
                            if (!writeChannelReady) {
                                Thread.sleep(50L);
                                LogWrapper.debug(getClass().getSimpleName(), "isWriteChannel == false");
                            } else {
                                writeChannelReady = false;

                                outputStream.write(sendPacket.array());
                                if (-15 == cmd) {
                                    // This is the time that sendAsync's liveness test compares
                                    // with responseKeepAliveTime.
                                    sentKeepAliveTime = System.currentTimeMillis();
                                }
                                writeChannelReady = true;
                                return;
                            }
                        }
                    }
                    return;
                } catch (Exception e) {
                    LogWrapper.error(getClass().getSimpleName(), "send Exception", e);
                } finally {
                    // Resets the flag even when the write threw, so a failed write does not block
                    // later senders.
                    writeChannelReady = true;
                }
            }
            // Reached after the write threw on every retry; 900201 carries the command that
            // failed.
            EventDispatcher.postToHandler(900201, cmd, null);
        } else {
            EventDispatcher.postToHandler(900201, cmd, null);
        }
    }

    public final void setPendingLocation(String location) {
        this.pendingLocation = location;
    }

    public final synchronized void smartReconnect() {
        LogWrapper.debug(getClass().getSimpleName(), "smartReConnect START isSmartReconnectUse=false");
    }

    /**
     * Clears the keep-alive timestamps, stops the keep-alive and receive threads, then closes
     * socket and streams; state, settings and session key are reset as well, so loadSettings and
     * setSessionKey must run again before the next login.
     */
    public final synchronized void closeSocket() {
        LogWrapper.debug(getClass().getSimpleName(), "socketClose() isClosing=" + closing);
        if (closing) return;
        else closing = true;
        try {
            responseKeepAliveTime = 0;
            sentKeepAliveTime = 0;
            closeRequested = true;
            interruptKeepAliveSender();
            interruptReceiveThread();
            closeRequested = false;
            if (socket != null) {
                socket.close();
                socket = null;
            }
            if (inputStream != null) {
                inputStream.close();
                inputStream = null;
            }
            if (outputStream != null) {
                outputStream.close();
                outputStream = null;
            }
            state = 0;
            if (settings != null) {
                settings.clear();
            }
            sessionKey = null;
        } catch (Exception e) {
            LogWrapper.error(getClass().getSimpleName(), "socketClose Exception", e);
        } finally {
            closing = false;
        }
    }

    /**
     * Example: keepAliveInterval 30 gives a timeout of 35 and an interval of 30000 ms. Any earlier
     * thread is stopped first; a new one starts only if keep-alive is enabled and
     * server_event_keepalive is not "1", its default being "0".
     */
    public final void startKeepAliveThread() {
        LogWrapper.debug(getClass().getSimpleName(), "createKeepAliveThread()");
        this.keepAliveIntervalTime = (getKeepAliveTimeout() - 5) * 1000;
        interruptKeepAliveSender();
        if (keepAliveEnabled) {
            String keepAlive = settings.getString("server_event_keepalive", "0");
            LogWrapper.debug(getClass().getSimpleName(), "createKeepAliveThread() server_event_keepalive=" + keepAlive);
            if (!"1".equals(keepAlive)) {
                keepAliveThread = new Thread(new KeepAliveSender(this), "Thread_KeepAlive");
                keepAliveThread.start();
            }
        }
    }

    public final void setSocketSoTimeout() {
        try {
            // Example: keepAliveInterval 30 gives 40000 ms, 10 seconds longer than the keep-alive
            // interval; the socket is touched only when its timeout differs.
            int socketSoTimeout = (getKeepAliveTimeout() + 5) * 1000;
            LogWrapper.debug(getClass().getSimpleName(), "setSocketSoTimeout socketSoTimeout=" + socketSoTimeout + ", soTimeout=" + soTimeout + ", socket.getSoTimeout()=" + (socket != null ? socket.getSoTimeout() : 0));
            if ((socket != null) && (socket.getSoTimeout() != socketSoTimeout)) socket.setSoTimeout(socketSoTimeout);
            LogWrapper.debug(getClass().getSimpleName(), "setSocketSoTimeout socket.getSoTimeout()=" + (socket != null ? socket.getSoTimeout() : 0));
        } catch (Exception e) {
            LogWrapper.error(getClass().getSimpleName(), "setSocketSoTimeout Exception", e);
        }
    }

    public final String getSessionKey() {
        return this.sessionKey;
    }

    public final int getState() {
        return this.state;
    }

    /**
     * pendingLocation is cleared only when sendAsync accepts the packet, so a rejected keep-alive
     * keeps it for the next try; the result tells KeepAliveSender whether to record the send time.
     */
    public final boolean sendKeepAlive() {
        KeepAlivePacket packet = new KeepAlivePacket();
        String pendingLocation = this.pendingLocation;
        packet.setSessionKey(SocketClient.getInstance().getSessionKey());
        packet.setToken(pendingLocation);
        if (this.sendAsync(packet)) {
            this.pendingLocation = "";
            return true;
        }
        return false;
    }

    /**
     * Equal timestamps pass both timing tests in sendAsync, giving the liveness check a fresh
     * start.
     */
    public final void resetKeepAliveTimer() {
        responseKeepAliveTime = sentKeepAliveTime = System.currentTimeMillis();
    }

    /**
     * Clearing autoReconnect keeps the receiver's failing read from closing the socket a second
     * time.
     */
    public final void closeAfterDisconnect() {
        autoReconnect = false;
        closeSocket();
    }

    public final SettingsStore getSettings() {
        return this.settings;
    }
}
