package com.zalmemex.lookietalkie.lsmp.client.old.packet;

/**
 * Add contact packet
 */
public final class AddContactPacket extends LsmpPacket {

    /** Title */
    private String title;

    /** Subject */
    private String subject;

    /** Body */
    private String body;

    /**
     * Constructor
     */
    public AddContactPacket() {
        // Command and type are set here once; a later readHeader overwrites them with whatever the
        // buffer holds.
        super.initHeader((byte) 0x16, (byte) 0x01);
    }

    /**
     * Get title
     *
     * @return title
     */
    public final String getTitle() {
        // Title, subject and body all start null; setters store the reference without checks.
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
     * Get body
     *
     * @return body
     */
    public final String getBody() {
        return body;
    }

    /**
     * Set body
     *
     * @param pBody body
     */
    public final void setBody(final String pBody) {
        this.body = pBody;
    }

    /**
     * Get subject
     *
     * @return subject
     */
    public final String getSubject() {
        return subject;
    }

    /**
     * Set subject
     *
     * @param pSubject subject
     */
    public final void setSubject(final String pSubject) {
        this.subject = pSubject;
    }

}
