package com.zalmemex.lookietalkie.lsmp.client.old.packet;

/**
 * Heartbeat packet
 */
public final class HeartbeatPacket extends LsmpPacket {

    /** Contact group list (response 17) */
    public String query;

    /**
     * Constructor
     */
    public HeartbeatPacket() {
        // Header only; no fields beyond those in LsmpPacket.
        super.initHeader((byte) 0x11, (byte) 0x01);
    }
}
