package com.zalmemex.lookietalkie.lsmp.client.old.packet;

/**
 * Reject chat packet
 */
public final class RejectChatPacket extends LsmpPacket {

    /** User id */
    private String userId;

    /** User name */
    private String userName;

    /** Department */
    private String department;

    /** Role */
    private String role;

    /**
     * Constructor
     */
    public RejectChatPacket() {
        // Sets the command/type pair; readHeader replaces both when a received packet is read into
        // this object.
        super.initHeader((byte) 0x32, (byte) 0x01);
    }

    /**
     * Get user id
     *
     * @return user id
     */
    public final String getUserId() {
        // All four fields start null; setters store the reference as given, so null and empty
        // values survive unchanged.
        return userId;
    }

    /**
     * Set user id
     *
     * @param pUserId user id
     */
    public final void setUserId(final String pUserId) {
        this.userId = pUserId;
    }

    /**
     * Get user name
     *
     * @return user name
     */
    public final String getUserName() {
        return userName;
    }

    /**
     * Set user name
     *
     * @param pUserName user name
     */
    public final void setUserName(final String pUserName) {
        this.userName = pUserName;
    }

    /**
     * Get department
     *
     * @return department
     */
    public final String getDepartment() {
        return department;
    }

    /**
     * Set department
     *
     * @param pDepartment department
     */
    public final void setDepartment(final String pDepartment) {
        this.department = pDepartment;
    }

    /**
     * Get role
     *
     * @return role
     */
    public final String getRole() {
        return role;
    }

    /**
     * Set role
     *
     * @param pRole role
     */
    public final void setRole(final String pRole) {
        this.role = pRole;
    }
}
