/*
 * Carries four strings in an LsmpPacket; the setters only store their argument, so null or empty
 * text is kept as given.
 */
package com.zalmemex.lookietalkie.lsmp.client.old.packet;

public final class UploadFileCompletePacket extends LsmpPacket {
    private String first;
    private String second;
    private String third;
    private String fourth;

    /**
     * Passes bytes 113 and 1 to initHeader at construction, so each instance has them before any
     * of the four fields is set.
     */
    public UploadFileCompletePacket() {
        super();

        initHeader((byte) 113, (byte) 1);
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
