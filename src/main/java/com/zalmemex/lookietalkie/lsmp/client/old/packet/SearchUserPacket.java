package com.zalmemex.lookietalkie.lsmp.client.old.packet;

/**
 * Search user packet
 */
public final class SearchUserPacket extends LsmpPacket {

    /** Searched user list (response 25) */
    public String userAgent;

    /** Username */
    private String username;

    /** Password */
    private String password;

    /**
     * Constructor
     */
    public SearchUserPacket() {
        // Sets the command/type pair; the rest of the header starts at zero.
        super.initHeader((byte) 0x19, (byte) 0x01);
    }

    /**
     * Get username
     *
     * @return username
     */
    public final String getUsername() {
        // Username and password start null and are stored exactly as passed.
        return username;
    }

    /**
     * Set username
     *
     * @param pUsername username
     */
    public final void setUsername(final String pUsername) {
        this.username = pUsername;
    }

    /**
     * Get password
     *
     * @return password
     */
    public final String getPassword() {
        return password;
    }

    /**
     * Set password
     *
     * @param pPassword password
     */
    public final void setPassword(final String pPassword) {
        this.password = pPassword;
    }
}
