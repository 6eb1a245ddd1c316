package com.zalmemex.lookietalkie.lsmp.client.old.packet;

/**
 * Chat room list request (97); its response carries the list.
 */
public final class GetChatRoomListPacket extends LsmpPacket {
    /** Chat room list (response 97) */
    public String cookie;

    public GetChatRoomListPacket() {
        super();

        // Header bytes are fixed at construction and cannot be changed through this class.
        initHeader((byte) 97, (byte) 1);
    }
}
