/*
 * Holds five strings in an LsmpPacket whose header is fixed by the constructor; callers fill the
 * fields through the setters, and each getter returns the last value set, or null if none was.
 */
package com.zalmemex.lookietalkie.lsmp.client.old.packet;

public final class SendNotificationMessagePacket extends LsmpPacket {
    private String first;
    private String second;
    private String third;
    private String fourth;
    private String fifth;

    /**
     * Passes bytes 81 and 1 to initHeader at construction, so every instance has them before any
     * field is set.
     */
    public SendNotificationMessagePacket() {
        super();

        initHeader((byte) 81, (byte) 1);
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
}
