package com.zalmemex.lookietalkie.lsmp.client.old.packet;

/**
 * Message read complete packet
 */
public final class MessageReadCompletePacket extends LsmpPacket {

    /** Group name */
    private String groupName;

    /** Group id */
    private String groupId;

    /**
     * Constructor
     */
    public MessageReadCompletePacket() {
        // Sets the command/type pair and zeroes the rest of the header.
        super.initHeader((byte) 0x22, (byte) 0x01);
    }

    /**
     * Get group name
     *
     * @return group name
     */
    public final String getGroupName() {
        // Group name and id both start null and are stored without checks.
        return groupName;
    }

    /**
     * Set group name
     *
     * @param pGroupName group name
     */
    public final void setGroupName(final String pGroupName) {
        this.groupName = pGroupName;
    }

    /**
     * Get group id
     *
     * @return group id
     */
    public final String getGroupId() {
        return groupId;
    }

    /**
     * Set group id
     *
     * @param pGroupId group id
     */
    public final void setGroupId(final String pGroupId) {
        this.groupId = pGroupId;
    }
}
