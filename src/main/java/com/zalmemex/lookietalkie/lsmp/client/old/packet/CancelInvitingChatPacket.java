/*
 * Carries three strings in an LsmpPacket. The constructor sets the header to the byte pair 54 and
 * 1.
 */
package com.zalmemex.lookietalkie.lsmp.client.old.packet;

public final class CancelInvitingChatPacket extends LsmpPacket {
    /**
     * All three fields start as null. The setters store whatever they are given, null included.
     */
    private String first;
    private String second;
    private String third;

    public CancelInvitingChatPacket() {
        super();

        initHeader((byte) 54, (byte) 1);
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
