package com.zalmemex.lookietalkie.lsmp.client.old.packet;

/**
 * Keep-alive packet
 */
public final class KeepAlivePacket extends LsmpPacket {

    /** Token */
    private String token;

    /**
     * Constructor
     */
    public KeepAlivePacket() {
        // Sets the command/type pair; token stays null until setToken is called.
        super.initHeader((byte) 0xf1, (byte) 0x01);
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
