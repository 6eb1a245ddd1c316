/*
 * Command 114 packet holding six strings, first through sixth, each behind its own getter and
 * setter; the packet does no encoding, validation or linking between them.
 */
package com.zalmemex.lookietalkie.lsmp.client.old.packet;

public final class GetFileTransferInfoPacket extends LsmpPacket {
    /**
     * Each slot begins null and keeps the last value set, so reading a slot that was never set
     * yields null.
     */
    private String first;
    private String second;
    private String third;
    private String fourth;
    private String fifth;
    private String sixth;

    public GetFileTransferInfoPacket() {
        super();

        // 114 fits in a signed byte, so the cast leaves the value unchanged.
        initHeader((byte) 114, (byte) 1);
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

    public final String getFourth() {
        return this.fourth;
    }

    public final void setFourth(String fourth) {
        this.fourth = fourth;
    }

    public final String getFifth() {
        return this.fifth;
    }

    public final void setFifth(String fifth) {
        this.fifth = fifth;
    }

    public final String getSixth() {
        return this.sixth;
    }

    public final void setSixth(String sixth) {
        this.sixth = sixth;
    }
}
