/*
 * Carries three private strings with accessors plus three public extra strings, in an LsmpPacket.
 * The constructor sets the header to the bytes -123 and 3.
 */
package com.zalmemex.lookietalkie.lsmp.client.old.packet;

public final class ChatInviteCancelledEvent extends LsmpPacket {
    private String first;
    private String second;
    private String third;
    /**
     * The extra fields have no accessors and are read and written directly. They start as empty
     * strings rather than null.
     */
    public String extraFirst;
    public String extraSecond;
    public String extraThird;

    public ChatInviteCancelledEvent() {
        super();

        initHeader((byte) -123, (byte) 3);

        this.extraFirst = "";
        this.extraSecond = "";
        this.extraThird = "";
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
