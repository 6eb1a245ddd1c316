/*
 * Carries one string value in an LsmpPacket built with bytes 71 and 1 passed to initHeader; the
 * value is null until set.
 */
package com.zalmemex.lookietalkie.lsmp.client.old.packet;

public final class UpdateUserProfilePacket extends LsmpPacket {
    private String value;

    public UpdateUserProfilePacket() {
        super();

        initHeader((byte) 71, (byte) 1);
    }

    public final String getValue() {
        return this.value;
    }

    public final void setValue(String value) {
        this.value = value;
    }
}
