package com.zalmemex.lookietalkie.lsmp.client.old.packet;

/**
 * Invite add packet
 */
public final class InviteAddPacket extends LsmpPacket {

    /** Code */
    private String code;

    /** Label */
    private String label;

    /** Note */
    private String note;

    /**
     * Constructor
     */
    public InviteAddPacket() {
        // Sets this packet's command/type pair and zeroes flag, reserved and body length.
        super.initHeader((byte) 0x40, (byte) 0x01);
    }

    /**
     * Get code
     *
     * @return code
     */
    public final String getCode() {
        // Code, label and note stay null until set; null and empty strings are stored unchanged.
        return code;
    }

    /**
     * Set code
     *
     * @param pCode code
     */
    public final void setCode(final String pCode) {
        this.code = pCode;
    }

    /**
     * Get label
     *
     * @return label
     */
    public final String getLabel() {
        return label;
    }

    /**
     * Set label
     *
     * @param pLabel label
     */
    public final void setLabel(final String pLabel) {
        this.label = pLabel;
    }

    /**
     * Get note
     *
     * @return note
     */
    public final String getNote() {
        return note;
    }

    /**
     * Set note
     *
     * @param pNote note
     */
    public final void setNote(final String pNote) {
        this.note = pNote;
    }
}
