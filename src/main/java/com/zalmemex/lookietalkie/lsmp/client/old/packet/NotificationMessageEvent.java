package com.zalmemex.lookietalkie.lsmp.client.old.packet;

/**
 * Notification message event
 */
public final class NotificationMessageEvent extends LsmpPacket {

    /** Notification message (event -111) */
    public String port;

    /**
     * Constructor
     */
    public NotificationMessageEvent() {
        super.initHeader((byte) 0x91, (byte) 0x03);
    }
}
