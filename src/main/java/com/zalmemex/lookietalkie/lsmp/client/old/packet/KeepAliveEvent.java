/*
 * Header-only packet for command 115 with second byte 1.
 */
package com.zalmemex.lookietalkie.lsmp.client.old.packet;

public final class KeepAliveEvent extends LsmpPacket {

    public KeepAliveEvent() {
        super();

        initHeader((byte) 115, (byte) 1);
    }
}
