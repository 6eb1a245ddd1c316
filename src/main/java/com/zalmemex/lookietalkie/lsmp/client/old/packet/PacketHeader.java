package com.zalmemex.lookietalkie.lsmp.client.old.packet;

/**
 * Packet header
 */
public final class PacketHeader {

    /** Command */
    public byte command;

    /** Type */
    public byte type;

    /** Flag */
    public byte flag;

    /** Reserved */
    private byte reserved;

    /** Body length */
    private int bodyLength;

    /**
     * Get reserved
     *
     * @return return
     */
    public final byte getReserved() {
        // Command, type and flag are public fields; only reserved and body length go through
        // accessors.
        return reserved;
    }

    /**
     * Set reserved
     *
     * @param pReserved reserved
     */
    public final void setReserved(final byte pReserved) {
        this.reserved = pReserved;
    }

    /**
     * Set body length
     *
     * @param pBodyLength body length
     */
    public final void setBodyLength(final int pBodyLength) {
        this.bodyLength = pBodyLength;
    }

    /**
     * Get body length
     *
     * @return body length
     */
    public final int getBodyLength() {
        // Counts the bytes after the 8-byte header; 0 after initHeader.
        return bodyLength;
    }

}
