package com.zalmemex.lookietalkie.lsmp.client.old.packet;

/**
 * Chat removed event
 */
public final class ChatRemovedEvent extends LsmpPacket {

    /** Reason */
    private String reason;

    /**
     * Constructor
     */
    public ChatRemovedEvent() {
        // Sets command and type; reason stays null until setReason is called.
        super.initHeader((byte) 0x88, (byte) 0x03);
    }

    /**
     * Get reason
     *
     * @return reason
     */
    public final String getReason() {
        return reason;
    }

    /**
     * Set reason
     *
     * @param pReason reason
     */
    public final void setReason(final String pReason) {
        this.reason = pReason;
    }
}
