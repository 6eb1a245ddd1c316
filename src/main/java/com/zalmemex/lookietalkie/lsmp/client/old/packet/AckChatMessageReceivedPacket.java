package com.zalmemex.lookietalkie.lsmp.client.old.packet;

/**
 * Ack chat message received packet
 */
public final class AckChatMessageReceivedPacket extends LsmpPacket {

    /** Room name */
    private String roomName;

    /** Room id */
    private String roomId;

    /**
     * Constructor
     */
    public AckChatMessageReceivedPacket() {
        // Sets this packet's command/type pair; flag, reserved and body length start at zero.
        super.initHeader((byte) 0x21, (byte) 0x01);
    }

    /**
     * Get room name
     *
     * @return return
     */
    public final String getRoomName() {
        // Room name and id start null.
        return roomName;
    }

    /**
     * Set room name
     *
     * @param pRoomName room name
     */
    public final void setRoomName(final String pRoomName) {
        this.roomName = pRoomName;
    }

    /**
     * Get room id
     *
     * @return room id
     */
    public final String getRoomId() {
        return roomId;
    }

    /**
     * Set room id
     *
     * @param pRoomId room id
     */
    public final void setRoomId(final String pRoomId) {
        this.roomId = pRoomId;
    }
}
