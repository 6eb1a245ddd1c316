/*
 * Performs one blocking packet write on a thread of its own, so sendAsync returns before the write
 * happens.
 */
package com.zalmemex.lookietalkie.lsmp.client.old;

import com.zalmemex.lookietalkie.lsmp.client.old.packet.LsmpPacket;

final class PacketSender implements Runnable {
    private SocketClient connection;
    private final LsmpPacket packet;

    PacketSender(SocketClient c, LsmpPacket packet) {
        this.connection = c;
        this.packet = packet;
    }

    public final void run() {
        connection.writePacket(packet);
    }
}
