package com.zalmemex.lookietalkie.lsmp.client.old.packet;

/**
 * Get contact list packet
 */
public final class GetContactListPacket extends LsmpPacket {

    /** Contact list (response 21) */
    public String path;

    /** Nickname */
    private String nickname = "";

    /**
     * Constructor
     */
    public GetContactListPacket() {
        super.initHeader((byte) 0x15, (byte) 0x01);
    }

    /**
     * Get nickname
     *
     * @return nickname
     */
    public final String getNickname() {
        // Returns "" rather than null until set; passing null to setNickname makes it return null.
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
}
