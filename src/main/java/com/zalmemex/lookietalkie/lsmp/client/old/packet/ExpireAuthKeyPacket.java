/*
 * Header-only packet for command 3; it adds no fields of its own.
 */
package com.zalmemex.lookietalkie.lsmp.client.old.packet;

public final class ExpireAuthKeyPacket extends LsmpPacket {

    public ExpireAuthKeyPacket() {
        super();

        initHeader((byte) 3, (byte) 1);
    }
}
