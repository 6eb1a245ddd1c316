/*
 * Carries one string value in an LsmpPacket whose constructor passes bytes 32 and 1 to initHeader;
 * the value is null until set.
 */
package com.zalmemex.lookietalkie.lsmp.client.old.packet;

public final class SetPushTokenPacket extends LsmpPacket {
    private String value;

    public SetPushTokenPacket() {
        super();

        initHeader((byte) 32, (byte) 1);
    }

    public final String getValue() {
        return this.value;
    }

    public final void setValue(String value) {
        this.value = value;
    }
}
