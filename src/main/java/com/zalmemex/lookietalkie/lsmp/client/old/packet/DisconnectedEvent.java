/*
 * Holds one string value under command -79.
 */
package com.zalmemex.lookietalkie.lsmp.client.old.packet;

public final class DisconnectedEvent extends LsmpPacket {
    private String value;

    public DisconnectedEvent() {
        super();

        // -79 is the signed byte 0xB1; the second argument is 3 rather than 1.
        initHeader((byte) -79, (byte) 3);
    }

    public final String getValue() {
        return this.value;
    }

    public final void setValue(String value) {
        this.value = value;
    }
}
