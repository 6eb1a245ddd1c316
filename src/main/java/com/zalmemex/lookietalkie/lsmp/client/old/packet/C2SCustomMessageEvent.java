/*
 * Carries three strings in an LsmpPacket. The constructor sets the header to the bytes -13 and 1.
 */
package com.zalmemex.lookietalkie.lsmp.client.old.packet;

public final class C2SCustomMessageEvent extends LsmpPacket {
    private String first;
    private String second;
    private String third;

    public C2SCustomMessageEvent() {
        super();

        // The cast keeps -13 as a signed byte. Its unsigned value is 243, with bit pattern 0xF3.
        initHeader((byte) -13, (byte) 1);
    }

    public final String getFirst() {
        return this.first;
    }

    public final void setFirst(String first) {
        this.first = first;
    }

    public final String getSecond() {
        return this.second;
    }

    public final void setSecond(String second) {
        this.second = second;
    }

    public final String getThird() {
        return this.third;
    }

    public final void setThird(String third) {
        this.third = third;
    }
}
