/*
 * Packet holding two strings under command -94, the signed form of 0xA2.
 */
package com.zalmemex.lookietalkie.lsmp.client.old.packet;

public final class PresenceEvent extends LsmpPacket {
    private String first;
    private String second;

    public PresenceEvent() {
        super();

        // Second argument is 1, unlike the 3 passed by DisconnectedEvent and MemberOnlineEvent.
        initHeader((byte) -94, (byte) 1);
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
