package com.zalmemex.lookietalkie.lsmp.client.old.packet;

/**
 * Chat message ack event
 */
public final class ChatMessageAckEvent extends LsmpPacket {

    /** Notice title */
    private String noticeTitle;

    /** Notice body */
    private String noticeBody;

    /**
     * Constructor
     */
    public ChatMessageAckEvent() {
        // Command and type are fixed here; readHeader can overwrite them with received values.
        super.initHeader((byte) 0x90, (byte) 0x03);
    }

    /**
     * Get notice title
     *
     * @return notice title
     */
    public final String getNoticeTitle() {
        // Title and body start null and accept any string, including empty.
        return noticeTitle;
    }

    /**
     * Set notice title
     *
     * @param pNoticeTitle notice title
     */
    public final void setNoticeTitle(final String pNoticeTitle) {
        this.noticeTitle = pNoticeTitle;
    }

    /**
     * Get notice body
     *
     * @return notice body
     */
    public final String getNoticeBody() {
        return noticeBody;
    }

    /**
     * Set notice body
     *
     * @param pNoticeBody notice body
     */
    public final void setNoticeBody(final String pNoticeBody) {
        this.noticeBody = pNoticeBody;
    }
}
