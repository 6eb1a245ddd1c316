package com.zalmemex.lookietalkie.lsmp.client.old.packet;

/**
 * Heartbeat packet
 */
public final class HeartbeatPacket extends LsmpPacket {

    /**
     * Constructor
     */
    public HeartbeatPacket() {
        // Header only; no fields beyond those in LsmpPacket.
        super.initHeader((byte) 0x11, (byte) 0x01);
    }
}
