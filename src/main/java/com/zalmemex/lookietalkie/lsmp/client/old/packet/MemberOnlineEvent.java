/*
 * Header-only event with no fields.
 */
package com.zalmemex.lookietalkie.lsmp.client.old.packet;

/**
 * Member online event
 */
public final class MemberOnlineEvent extends LsmpPacket {

    /**
     * Constructor
     */
    public MemberOnlineEvent() {
        // 0x89 casts to the signed byte -119.
        super.initHeader((byte) 0x89, (byte) 0x03);
    }
}
