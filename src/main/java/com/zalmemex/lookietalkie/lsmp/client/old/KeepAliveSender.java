/*
 * Runs on its own thread, waking every 3 seconds to send a keep-alive through the shared
 * SocketClient and to drop the connection once a sent keep-alive has gone unanswered for more than
 * 6 seconds; it stops when the client state is 0, on interrupt, or after closing.
 */
package com.zalmemex.lookietalkie.lsmp.client.old;

import com.zalmemex.lookietalkie.lsmp.client.EventDispatcher;
import com.zalmemex.lookietalkie.lsmp.client.old.util.LogWrapper;

public final class KeepAliveSender implements Runnable {
    private SocketClient connection;
    private long         sentKeepAliveTime;

    public KeepAliveSender(SocketClient c) {
        this.connection = c;
        this.sentKeepAliveTime = 0L;
    }

    public final void run() {
        LogWrapper.debug(getClass().getSimpleName(), "create KeepAliveSender Thread");
        try {
            while (!Thread.interrupted()) {
                long currTime = System.currentTimeMillis();
                if (LogWrapper.isDebugEnabled())
                    LogWrapper.debug(getClass().getSimpleName(), "keepAlive run....currTime=" + currTime + ", sendKeepAliveTime=" + this.sentKeepAliveTime + ", responseKeepAliveTime=" + connection.responseKeepAliveTime);
                if (connection.getState() == 0) return;
                // Fires only while a keep-alive is outstanding: sent at t=10000 with
                // responseKeepAliveTime still 9000, it trips on the first tick after t=16000.
                // Before any send sentKeepAliveTime is 0, which is never greater, so the first
                // tick cannot trip it.
                if ((currTime - this.sentKeepAliveTime > 6000L) && (this.sentKeepAliveTime > connection.responseKeepAliveTime)) {
                    LogWrapper.debug(getClass().getSimpleName(), "keepAlive response fail....");
                    this.connection.closeSocket();
                    EventDispatcher.postToHandler(900101, -1, null);
                    this.connection.smartReconnect();
                    return;
                }
                if ((currTime - this.sentKeepAliveTime > this.connection.keepAliveIntervalTime)
                        && (this.connection.sendKeepAlive())) {
                    this.sentKeepAliveTime = currTime;
                }
                // An interrupt during this sleep throws, which ends the thread through the catch.
                Thread.sleep(3000L);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            LogWrapper.debug(getClass().getSimpleName(), "die KeepAliveSender Thread");
        }
    }
}
