package com.zalmemex.lookietalkie.lsmp.client.old.packet;

/**
 * Packet holding one string, which is null until setValue is called.
 */
public final class StringRecordSingle extends LsmpPacket {
    private String value;

    public StringRecordSingle() {
        super();

        // Header bytes are fixed for every instance.
        initHeader((byte) 71, (byte) 1);
    }

    public final String getValue() {
        return this.value;
    }

    public final void setValue(String value) {
        this.value = value;
    }
}
