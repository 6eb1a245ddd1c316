package com.zalmemex.lookietalkie.lsmp.client.old.packet;

/**
 * Message read completed event
 */
public final class MessageReadCompletedEvent extends LsmpPacket {

    /** Nickname */
    private String nickname;

    /** Avatar */
    private String avatar;

    /** Status */
    private String status;

    /**
     * Constructor
     */
    public MessageReadCompletedEvent() {
        // Fixes command and type; the user TLV flag stays clear until appendUserTlv sets it.
        super.initHeader((byte) 0x93, (byte) 0x03);
    }

    /**
     * Get nickname
     *
     * @return nickname
     */
    public final String getNickname() {
        // Nickname, avatar and status start null; setters keep null and empty input unchanged.
        return nickname;
    }

    /**
     * Set nickname
     *
     * @param pNickname nickname
     */
    public final void setNickname(final String pNickname) {
        this.nickname = pNickname;
    }

    /**
     * Get avatar
     *
     * @return avatar
     */
    public final String getAvatar() {
        return avatar;
    }

    /**
     * Set avatar
     *
     * @param pAvatar avatar
     */
    public final void setAvatar(final String pAvatar) {
        this.avatar = pAvatar;
    }

    /**
     * Get message id (the status slot of event -109)
     *
     * @return message id
     */
    public final String getMessageId() {
        return status;
    }

    /**
     * Set message id
     *
     * @param pStatus status
     */
    public final void setMessageId(final String pStatus) {
        this.status = pStatus;
    }
}
