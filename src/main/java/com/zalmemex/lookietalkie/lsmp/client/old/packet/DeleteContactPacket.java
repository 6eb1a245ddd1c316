/*
 * Packet for command 24 carrying one string value, stored and returned exactly as given.
 */
package com.zalmemex.lookietalkie.lsmp.client.old.packet;

public final class DeleteContactPacket extends LsmpPacket {
    /**
     * Null until setValue is called.
     */
    private String value;

    public DeleteContactPacket() {
        super();

        initHeader((byte) 24, (byte) 1);
    }

    public final String getValue() {
        return this.value;
    }

    public final void setValue(String value) {
        this.value = value;
    }
}
