package com.zalmemex.lookietalkie.lsmp.client.old.packet;

/**
 * Leave chat packet
 */
public final class LeaveChatPacket extends LsmpPacket {

    /** Firstname */
    private String firstName;

    /** Lastname */
    private String lastName;

    /** Email */
    private String email;

    /**
     * Constructor
     */
    public LeaveChatPacket() {
        // Fixes the command/type pair; readHeader may replace both on a received packet.
        super.initHeader((byte) 0x35, (byte) 0x01);
    }

    /**
     * Get first name
     *
     * @return first name
     */
    public final String getFirstName() {
        // First name, last name and email start null; setters keep whatever reference is passed,
        // including null or empty.
        return firstName;
    }

    /**
     * Set first name
     *
     * @param pFirstName first name
     */
    public final void setFirstName(final String pFirstName) {
        this.firstName = pFirstName;
    }

    /**
     * Get last name
     *
     * @return last name
     */
    public final String getLastName() {
        return lastName;
    }

    /**
     * Set last name
     *
     * @param pLastName last name
     */
    public final void setLastName(final String pLastName) {
        this.lastName = pLastName;
    }

    /**
     * Get email
     *
     * @return email
     */
    public final String getEmail() {
        return email;
    }

    /**
     * Set email
     *
     * @param pEmail email
     */
    public final void setEmail(final String pEmail) {
        this.email = pEmail;
    }
}
