/*
 * Command 65 packet holding three independent strings, each with a plain getter and setter that
 * neither checks nor transforms the value.
 */
package com.zalmemex.lookietalkie.lsmp.client.old.packet;

public final class EnterChatRoomPacket extends LsmpPacket {
    /**
     * All three stay null until their setters run; nothing ties them together or enforces an order
     * of calls.
     */
    private String first;
    private String second;
    private String third;

    public EnterChatRoomPacket() {
        super();

        initHeader((byte) 65, (byte) 1);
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
