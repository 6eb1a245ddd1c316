/*
 * Carries one string value in an LsmpPacket; the constructor passes bytes -95 and 1 to initHeader,
 * and the value starts as null.
 */
package com.zalmemex.lookietalkie.lsmp.client.old.packet;

public final class UpdatePresencePacket extends LsmpPacket {
    private String value;

    // Construct a new String Record.
    public UpdatePresencePacket() {
        super();

        initHeader((byte) -95, (byte) 1);
    }

    public final String getValue() {
        return this.value;
    }

    public final void setValue(String value) {
        this.value = value;
    }
}
