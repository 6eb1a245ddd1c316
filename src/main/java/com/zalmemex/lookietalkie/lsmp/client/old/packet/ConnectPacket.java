/*
 * Carries fifteen ordinal string fields with accessors and three public fields without them, in an
 * LsmpPacket. The constructor sets the header to the byte pair 1 and 1. It also presets the first
 * thirteen ordinal fields to empty strings, so only fourteenth and fifteenth, plus the public
 * fields, begin as null. Each setter stores its argument as given.
 */
package com.zalmemex.lookietalkie.lsmp.client.old.packet;

public final class ConnectPacket extends LsmpPacket {
    /** Connect response: provision list XML, server id and keep-alive interval */
    public String host;
    /**
     * port and keepAliveInterval are plain strings, not numbers, and this class neither parses nor
     * checks them. Like host, they stay null until assigned directly.
     */
    public String port;
    public String keepAliveInterval;
    private String first;
    private String second;
    private String third;
    private String fourth;
    private String fifth;
    private String sixth;
    private String seventh;
    private String eighth;
    private String ninth;
    private String tenth;
    private String eleventh;
    private String twelfth;
    private String thirteenth;
    private String fourteenth;
    private String fifteenth;

    public ConnectPacket() {
        super();

        initHeader((byte) 1, (byte) 1);

        // Presetting these fields means getFirst through getThirteenth return an empty string
        // rather than null until set. For example, a fresh packet gives an empty string from
        // getThirteenth but null from getFourteenth.
        this.first = "";
        this.second = "";
        this.third = "";
        this.fourth = "";
        this.fifth = "";
        this.sixth = "";
        this.seventh = "";
        this.eighth = "";
        this.ninth = "";
        this.tenth = "";
        this.eleventh = "";
        this.twelfth = "";
        this.thirteenth = "";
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

    public final String getSeventh() {
        return this.seventh;
    }

    public final void setSeventh(String seventh) {
        this.seventh = seventh;
    }

    public final String getEighth() {
        return this.eighth;
    }

    public final void setEighth(String eighth) {
        this.eighth = eighth;
    }

    public final String getNinth() {
        return this.ninth;
    }

    public final void setNinth(String ninth) {
        this.ninth = ninth;
    }

    public final String getTenth() {
        return this.tenth;
    }

    public final void setTenth(String tenth) {
        this.tenth = tenth;
    }

    public final String getEleventh() {
        return this.eleventh;
    }

    public final void setEleventh(String eleventh) {
        this.eleventh = eleventh;
    }

    public final String getTwelfth() {
        return this.twelfth;
    }

    public final void setTwelfth(String twelfth) {
        this.twelfth = twelfth;
    }

    public final String getThirteenth() {
        return this.thirteenth;
    }

    public final void setThirteenth(String thirteenth) {
        this.thirteenth = thirteenth;
    }

    /**
     * fourteenth is not preset, so this returns null until setFourteenth runs. Passing null to an
     * earlier setter likewise makes its getter return null.
     */
    public final String getFourteenth() {
        return this.fourteenth;
    }

    public final void setFourteenth(String fourteenth) {
        this.fourteenth = fourteenth;
    }

    /**
     * Like fourteenth, this returns null on a fresh packet.
     */
    public final String getFifteenth() {
        return this.fifteenth;
    }

    public final void setFifteenth(String fifteenth) {
        this.fifteenth = fifteenth;
    }
}
