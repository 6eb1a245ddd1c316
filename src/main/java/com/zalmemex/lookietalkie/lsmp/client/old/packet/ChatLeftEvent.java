package com.zalmemex.lookietalkie.lsmp.client.old.packet;

/**
 * Chat left event
 */
public final class ChatLeftEvent extends LsmpPacket {

    /** Status */
    private String status;

    /** Reason */
    private String reason;

    /** Message */
    private String message;

    /** Prefix */
    public String prefix = "";

    /** Suffix */
    public String suffix = "";

    /** Separator */
    public String separator = "";

    /**
     * Constructor
     */
    public ChatLeftEvent() {
        // Command and type are set once here; flag, reserved and body length start at zero.
        super.initHeader((byte) 0x87, (byte) 0x03);
    }

    /**
     * Get chat id (the status slot of event -121)
     *
     * @return chat id
     */
    public final String getChatId() {
        // Status, reason and message start null; the public prefix, suffix and separator start as
        // empty strings instead.
        return status;
    }

    /**
     * Set chat id
     *
     * @param pStatus status
     */
    public final void setChatId(final String pStatus) {
        this.status = pStatus;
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

    /**
     * Get message
     *
     * @return message
     */
    public final String getMessage() {
        return message;
    }

    /**
     * Set message
     *
     * @param pMessage message
     */
    public final void setMessage(final String pMessage) {
        this.message = pMessage;
    }
}
