package com.zalmemex.lookietalkie.lsmp.client.old.packet;

/**
 * Ringed event
 */
public final class RingedEvent extends LsmpPacket {

    /** Color */
    private String color;

    /** Size */
    private String size;

    /** Prefix */
    public String prefix = "";

    /** Suffix */
    public String suffix = "";

    /** Separator */
    public String separator = "";

    /**
     * Constructor
     */
    public RingedEvent() {
        // Command and type are fixed here; prefix, suffix and separator are public and start
        // empty.
        super.initHeader((byte) 0x82, (byte) 0x03);
    }

    /**
     * Get color
     *
     * @return color
     */
    public final String getColor() {
        return color;
    }

    /**
     * Set color
     *
     * @param pColor color
     */
    public final void setColor(final String pColor) {
        this.color = pColor;
    }

    /**
     * Get size
     *
     * @return size
     */
    public final String getSize() {
        // Color and size are both kept as text with no parsing.
        return size;
    }

    /**
     * Set size
     *
     * @param pSize size
     */
    public final void setSize(final String pSize) {
        this.size = pSize;
    }
}
