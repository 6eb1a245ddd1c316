package com.zalmemex.lookietalkie.lsmp.client.old.packet;

/**
 * Ping Packet
 */
public final class PingPacket extends LsmpPacket {

    /**
     * Constructor
     */
    public PingPacket() {
        // Header only; this packet adds no fields of its own.
        super.initHeader((byte) 0x89, (byte) 0x03);
    }
}
