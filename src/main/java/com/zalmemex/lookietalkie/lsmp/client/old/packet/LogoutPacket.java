package com.zalmemex.lookietalkie.lsmp.client.old.packet;

/**
 * Logout packet
 */
public final class LogoutPacket extends LsmpPacket {

    /** Notification message (event -111) */
    public String port;

    /**
     * Constructor
     */
    public LogoutPacket() {
        super.initHeader((byte) 0x91, (byte) 0x03);
    }
}
