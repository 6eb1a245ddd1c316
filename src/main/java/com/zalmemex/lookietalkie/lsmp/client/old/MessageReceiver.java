/*
 * Runs the read side of a connection on its own thread: it first queues a copy of the client's
 * login packet, then reads length-prefixed packets from the socket one at a time and hands each
 * complete packet to the client's dispatcher. It also stamps responseKeepAliveTime when a
 * keep-alive reply arrives, which KeepAliveSender and sendAsync compare with the send time. On an
 * I/O failure it sets state 0, may close the socket and exits; either way it posts event 900102
 * when the loop ends.
 */
package com.zalmemex.lookietalkie.lsmp.client.old;

import com.zalmemex.lookietalkie.lsmp.client.EventDispatcher;
import com.zalmemex.lookietalkie.lsmp.client.old.packet.ConnectPacket;
import com.zalmemex.lookietalkie.lsmp.client.old.util.LogWrapper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

public final class MessageReceiver implements Runnable {
    private SocketClient connection;

    public MessageReceiver(SocketClient c) {
        this.connection = c;
    }

    public final void run() {
        LogWrapper.debug(getClass().getSimpleName(), "create MessageReceiver Thread");
        SocketClient c = this.connection;
        ConnectPacket loginPacket = new ConnectPacket();
        // The copy gets an empty session key rather than null, because sendAsync refuses a null
        // key and closes the socket; the other fields come from the packet passed to connect.
        ConnectPacket loginPacketSource = this.connection.loginPacket;
        loginPacket.setSessionKey("");
        loginPacket.setFirst(loginPacketSource.getFirst());
        loginPacket.setSecond(loginPacketSource.getSecond());
        loginPacket.setThird(loginPacketSource.getThird());
        loginPacket.setFourth(loginPacketSource.getFourth());
        loginPacket.setFifth(loginPacketSource.getFifth());
        loginPacket.setSixth(loginPacketSource.getSixth());
        loginPacket.setSeventh(loginPacketSource.getSeventh());
        loginPacket.setEighth(loginPacketSource.getEighth());
        loginPacket.setNinth(loginPacketSource.getNinth());
        loginPacket.setTenth(loginPacketSource.getTenth());
        loginPacket.setEleventh(loginPacketSource.getEleventh());
        loginPacket.setTwelfth(loginPacketSource.getTwelfth());
        loginPacket.setThirteenth(loginPacketSource.getThirteenth());
        loginPacket.setUserTlv(loginPacketSource.getUserTlv());
        c.sendAsync(loginPacket);
        int lastCmd = 0;
        // Exceptions other than IOException, such as one from depacketize, are logged and the loop
        // goes on to the next packet; only an IOException or an interrupt ends it.
        while (!Thread.currentThread().isInterrupted()) {
            // 8-byte header: byte 0 is the command, bytes 4..7 the body length
            byte[] packetheader = new byte[8];
            int readPos = 0;
            try {
                LogWrapper.debug(this.getClass().getSimpleName(), "------------1--------------");
                // read may return fewer bytes than asked, so the loop repeats until all 8 arrive;
                // -1 means the peer closed the stream.
                while (8 > readPos) {
                    int readCnt = this.connection.inputStream.read(packetheader, readPos, 8 - readPos);
                    if (readCnt < 0) throw new IOException("receive header read -1");
                    readPos += readCnt;
                }
                if (Thread.currentThread().isInterrupted()) {
                    LogWrapper.debug(getClass().getSimpleName(), "receive header die MessageReceiver thread - 1");
                    break;
                }
                LogWrapper.debug(getClass().getSimpleName(), "headerLen=" + 8 + ", readPos=" + readPos);
                // Set by interruptReceiveThread, so a receiver that was blocked in read and missed
                // the interrupt still stops once the read returns.
                if (this.connection.receiveThreadInterrupted) throw new IOException("receive header receiveThreadInterrupted Exception");
                // Java bytes are signed, so a command byte above 127 reads as negative; -15 is the
                // signed form of 0xF1.
                lastCmd = (byte) packetheader[0];
                // Example: length bytes 00 00 01 2C give a body of 300 bytes.
                int bodyLength = SocketClient.toInt(packetheader[4], packetheader[5], packetheader[6], packetheader[7]);
                boolean isBodyFixedToRead = 3 == c.state
                        || 1 == lastCmd
                        || 2 == lastCmd
                        || 5 == lastCmd;
                if (LogWrapper.isDebugEnabled())
                    LogWrapper.debug(getClass().getSimpleName(), "received header-> body length : "
                            + bodyLength);
                // A set top bit in the length makes toInt negative; the upper bound keeps 8 +
                // bodyLength from overflowing an int.
                if (bodyLength < 0 || bodyLength > Integer.MAX_VALUE - 8) {
                    throw new IOException("receive header invalid body length " + bodyLength);
                }
                byte[] body = new byte[0];
                if (bodyLength > 0) {
                    // Reading in chunks of at most 8192 bytes makes memory grow with the bytes
                    // actually received rather than allocating up front from the length the header
                    // claims.
                    int chunkSize = Math.min(bodyLength, 8192);
                    ByteArrayOutputStream bodyStream = new ByteArrayOutputStream(chunkSize);
                    byte[] chunk = new byte[chunkSize];
                    readPos = 0;
                    while (bodyLength > readPos) {
                        int readCnt = this.connection.inputStream.read(chunk, 0, Math.min(chunk.length, bodyLength - readPos));
                        if (readCnt < 0) throw new IOException("receive body body read -1");
                        bodyStream.write(chunk, 0, readCnt);
                        readPos += readCnt;
                    }
                    body = bodyStream.toByteArray();
                    if (Thread.currentThread().isInterrupted()) {
                        LogWrapper.debug(getClass().getSimpleName(), "receive body die MessageReceiver thread - 2");
                        break;
                    }
                    LogWrapper.debug(getClass().getSimpleName(), "receive body bodyLength=" + bodyLength + ", readPos=" + readPos);
                    if (this.connection.receiveThreadInterrupted) throw new IOException("receive body receiveThreadInterrupted Exception");
                }
                int packetLen = 8 + bodyLength;
                ByteBuffer receivePacketBuffer = ByteBuffer.allocate(packetLen);
                receivePacketBuffer.put(packetheader);
                receivePacketBuffer.put(body);

                if (-15 == lastCmd) {
                    this.connection.responseKeepAliveTime = System.currentTimeMillis();
                }

                // The whole packet, header included, goes to the dispatcher with the buffer
                // position left at its end by the puts.
                this.connection.encoder.depacketize(receivePacketBuffer);
            } catch (IOException ex) {
                LogWrapper.warnWithThrowable(getClass().getSimpleName(),
                        "MessageReceiver IOException", ex);
                this.connection.setState(0);
                LogWrapper.debug(getClass().getSimpleName(), "lastCmd : " + lastCmd);
                LogWrapper.debug(getClass().getSimpleName(), "die MessageReceiver thread - isReceiveThreadAutoReConnect=" + this.connection.autoReconnect);
                // With autoReconnect set, the socket is closed unless closeRequested is set and
                // the last command was neither 4 nor -79; with autoReconnect clear nothing is
                // closed here.
                if (this.connection.autoReconnect) {
                    if ((!this.connection.closeRequested)
                            && (4 != lastCmd)
                            && (-79 != lastCmd)) {
                        LogWrapper.debug(getClass().getSimpleName(), "die MessageReceiver thread and auto reconnect call");
                        this.connection.closeSocket();
                    } else {
                        LogWrapper.debug(getClass().getSimpleName(), "die MessageReceiver thread - 3");
                        if ((4 == lastCmd) || (-79 == lastCmd)) {
                            LogWrapper.debug(getClass().getSimpleName(), "receive disconnected");
                            this.connection.closeSocket();
                        }
                    }
                }
                break;
            } catch (Exception e) {
                LogWrapper.warnWithThrowable(getClass().getSimpleName(), "MessageReceiver Exception", e);
            }
        }
        EventDispatcher.postToHandler(900102, -1, null);
    }
}
