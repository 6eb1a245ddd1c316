package com.zalmemex.lookietalkie.lsmp.client.old.packet;

/**
 * Accept chat packet
 */
public final class AcceptChatPacket extends LsmpPacket {

    /** Host */
    private String host;

    /** User */
    private String user;

    /** Token */
    private String token;

    /**
     * Constructor
     */
    public AcceptChatPacket() {
        // Fixes this packet's command and type; flag, reserved and body length start at zero, so
        // no user TLV is marked until appendUserTlv runs.
        super.initHeader((byte) 0x33, (byte) 0x01);
    }

    /**
     * Get host
     *
     * @return host
     */
    public final String getHost() {
        // Host, user and token stay null until set; each setter keeps null or empty input as
        // given.
        return host;
    }

    /**
     * Set host
     *
     * @param pHost host
     */
    public final void setHost(final String pHost) {
        this.host = pHost;
    }

    /**
     * Get user
     *
     * @return user
     */
    public final String getUser() {
        return user;
    }

    /**
     * Set user
     *
     * @param pUser user
     */
    public final void setUser(final String pUser) {
        this.user = pUser;
    }

    /**
     * Get token
     *
     * @return token
     */
    public final String getToken() {
        return token;
    }

    /**
     * Set token
     *
     * @param pToken token
     */
    public final void setToken(final String pToken) {
        this.token = pToken;
    }
}
