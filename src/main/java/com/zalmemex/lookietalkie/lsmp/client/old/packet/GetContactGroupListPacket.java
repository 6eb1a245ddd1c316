package com.zalmemex.lookietalkie.lsmp.client.old.packet;

/**
 * Get contact group list packet
 */
public final class GetContactGroupListPacket extends LsmpPacket {

    /** Contact group list (response 17) */
    public String query;

    /**
     * Constructor
     */
    public GetContactGroupListPacket() {
        // Header only; no fields beyond those in LsmpPacket.
        super.initHeader((byte) 0x11, (byte) 0x01);
    }
}
