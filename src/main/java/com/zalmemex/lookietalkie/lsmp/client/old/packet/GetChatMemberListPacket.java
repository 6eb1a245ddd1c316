/*
 * Command 52 packet pairing a public referer string with two private strings reached through
 * accessors.
 */
package com.zalmemex.lookietalkie.lsmp.client.old.packet;

public final class GetChatMemberListPacket extends LsmpPacket {
    /** Chat member list (response 52) */
    public String referer;

    /**
     * Unlike referer, these are private and start null; setters store whatever is passed, null
     * included.
     */
    private String first;
    private String second;

    public GetChatMemberListPacket() {
        super();

        initHeader((byte) 52, (byte) 1);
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
}
