/*
 * Carries four strings in an LsmpPacket; each getter returns only what its own setter stored, or
 * null before that.
 */
package com.zalmemex.lookietalkie.lsmp.client.old.packet;

public final class UpdateContactPacket extends LsmpPacket {
    private String first;
    private String second;
    private String third;
    private String fourth;

    /**
     * Passes bytes 23 and 1 to initHeader at construction; the fields take no part in that call,
     * so they can be set in any order afterwards.
     */
    public UpdateContactPacket() {
        super();

        initHeader((byte) 23, (byte) 1);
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

    public final String getFourth() {
        return this.fourth;
    }

    public final void setFourth(String fourth) {
        this.fourth = fourth;
    }

    public final String getThird() {
        return this.third;
    }

    public final void setThird(String third) {
        this.third = third;
    }
}
