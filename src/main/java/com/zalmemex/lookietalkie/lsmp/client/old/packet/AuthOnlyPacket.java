/*
 * Carries four strings in an LsmpPacket. The constructor sets the header to the byte pair 5 and 1,
 * and callers fill the fields through the setters.
 */
package com.zalmemex.lookietalkie.lsmp.client.old.packet;

public final class AuthOnlyPacket extends LsmpPacket {
    /**
     * All four fields start as null. Some sibling packets instead preset their fields to empty
     * strings in the constructor.
     */
    private String first;
    private String second;
    private String third;
    private String fourth;

    public AuthOnlyPacket() {
        super();

        initHeader((byte) 5, (byte) 1);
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
