package com.zalmemex.lookietalkie.lsmp.client.old.packet;

/**
 * Ring packet
 */
public final class RingPacket extends LsmpPacket {

    /** Title */
    private String title;

    /** Url */
    private String url;

    /** Description */
    private String description;

    /** Author */
    private String author;

    /**
     * Constructor
     */
    public RingPacket() {
        // Fixes the command/type pair and zeroes flag, reserved and body length.
        super.initHeader((byte) 0x38, (byte) 0x01);
    }

    /**
     * Get title
     *
     * @return title
     */
    public final String getTitle() {
        // Title, description and author start null and accept null or empty values.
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
     * Get url
     *
     * @return url
     */
    public final String getUrl() {
        // The URL is stored as a plain string without parsing.
        return url;
    }

    /**
     * Set url
     *
     * @param pUrl url
     */
    public final void setUrl(final String pUrl) {
        this.url = pUrl;
    }

    /**
     * Get description
     *
     * @return description
     */
    public final String getDescription() {
        return description;
    }

    /**
     * Set description
     *
     * @param pDescription description
     */
    public final void setDescription(final String pDescription) {
        this.description = pDescription;
    }

    /**
     * Get author
     *
     * @return author
     */
    public final String getAuthor() {
        return author;
    }

    /**
     * Set author
     *
     * @param pAuthor author
     */
    public final void setAuthor(final String pAuthor) {
        this.author = pAuthor;
    }
}
