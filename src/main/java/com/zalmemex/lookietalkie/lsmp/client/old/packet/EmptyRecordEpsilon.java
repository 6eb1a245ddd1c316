package com.zalmemex.lookietalkie.lsmp.client.old.packet;

/**
 * Chat room list request (97); its response carries the list.
 */
public final class EmptyRecordEpsilon extends LsmpPacket {
    /** Chat room list (response 97) */
    public String cookie;

    public EmptyRecordEpsilon() {
        super();

        // Header bytes are fixed at construction and cannot be changed through this class.
        initHeader((byte) 97, (byte) 1);
    }
}
