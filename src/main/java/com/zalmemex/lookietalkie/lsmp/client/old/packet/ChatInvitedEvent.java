package com.zalmemex.lookietalkie.lsmp.client.old.packet;

/**
 * Chat invited event
 */
public final class ChatInvitedEvent extends LsmpPacket {

    /** Title */
    private String title;

    /** Summary */
    private String summary;

    /** Detail */
    private String detail;

    /** Prefix */
    public String prefix = "";

    /** Suffix */
    public String suffix = "";

    /** Separator */
    public String separator = "";

    /**
     * Constructor
     */
    public ChatInvitedEvent() {
        // Fixes command and type; flag, reserved and body length start at zero.
        super.initHeader((byte) 0x81, (byte) 0x03);
    }

    /**
     * Get title
     *
     * @return title
     */
    public final String getTitle() {
        // Title, summary and detail start null, while the public prefix, suffix and separator
        // start empty rather than null.
        return title;
    }

    /**
     * Set title
     *
     * @param pTitle title
     */
    public final void setTitle(final String pTitle) {
        this.title = pTitle;
    }

    /**
     * Get summary
     *
     * @return summary
     */
    public final String getSummary() {
        return summary;
    }

    /**
     * Set summary
     *
     * @param pSummary summary
     */
    public final void setSummary(final String pSummary) {
        this.summary = pSummary;
    }

    /**
     * Get detail
     *
     * @return detail
     */
    public final String getDetail() {
        return detail;
    }

    /**
     * Set detail
     *
     * @param pDetail detail
     */
    public final void setDetail(final String pDetail) {
        this.detail = pDetail;
    }
}
