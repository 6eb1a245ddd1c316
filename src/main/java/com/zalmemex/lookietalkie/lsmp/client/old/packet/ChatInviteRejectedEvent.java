package com.zalmemex.lookietalkie.lsmp.client.old.packet;

/**
 * Chat invite rejected event
 */
public final class ChatInviteRejectedEvent extends LsmpPacket {

    /** Start time */
    private String startTime;

    /** End time */
    private String endTime;

    /** Duration */
    private String duration;

    /** Prefix */
    public String prefix = "";

    /** Suffix */
    public String suffix = "";

    /** Separator */
    public String separator = "";

    /**
     * Constructor
     */
    public ChatInviteRejectedEvent() {
        // Fixes command and type; the public prefix, suffix and separator start empty.
        super.initHeader((byte) 0x84, (byte) 0x03);
    }

    /**
     * Get start time
     *
     * @return start time
     */
    public final String getStartTime() {
        // Start, end and duration are plain strings: nothing here checks that end follows start or
        // that duration matches them.
        return startTime;
    }

    /**
     * Set start time
     *
     * @param pStartTime start time
     */
    public final void setStartTime(final String pStartTime) {
        this.startTime = pStartTime;
    }

    /**
     * Get end time
     *
     * @return end time
     */
    public final String getEndTime() {
        return endTime;
    }

    /**
     * Set end time
     *
     * @param pEndTime end time
     */
    public final void setEndTime(final String pEndTime) {
        this.endTime = pEndTime;
    }

    /**
     * Get duration
     *
     * @return duration
     */
    public final String getDuration() {
        return duration;
    }

    /**
     * Set duration
     *
     * @param pDuration duration
     */
    public final void setDuration(final String pDuration) {
        this.duration = pDuration;
    }

}
