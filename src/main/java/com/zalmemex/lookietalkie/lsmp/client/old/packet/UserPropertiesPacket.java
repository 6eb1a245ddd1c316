/*
 * Carries four strings in an LsmpPacket; each field is set and read only through its own setter
 * and getter, and is null until set.
 */
package com.zalmemex.lookietalkie.lsmp.client.old.packet;

public final class UserPropertiesPacket extends LsmpPacket {
    private String first;
    private String second;
    private String third;
    private String fourth;

    /**
     * Passes bytes 69 and 1 to initHeader at construction; the four fields take no part in that
     * call.
     */
    public UserPropertiesPacket() {
        super();

        initHeader((byte) 69, (byte) 1);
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
}
