package com.zalmemex.lookietalkie.lsmp.client.old.packet;

/**
 * Invite chat packet
 */
public final class InviteChatPacket extends LsmpPacket {

    /** Street */
    private String street;

    /** City */
    private String city;

    /** Zip */
    private String zip;

    /** State */
    private String state;

    /** Country */
    private String country;

    /** Phone */
    private String phone;

    /**
     * Constructor
     */
    public InviteChatPacket() {
        // Command and type are fixed here; the rest of the header stays zero until writeHeader or
        // appendUserTlv updates the body length.
        super.initHeader((byte) 0x31, (byte) 0x01);
    }

    /**
     * Get street
     *
     * @return street
     */
    public final String getStreet() {
        return street;
    }

    /**
     * Set street
     *
     * @param pStreet street
     */
    public final void setStreet(final String pStreet) {
        this.street = pStreet;
    }

    /**
     * Get city
     *
     * @return city
     */
    public final String getCity() {
        return city;
    }

    /**
     * Set city
     *
     * @param pCity city
     */
    public final void setCity(final String pCity) {
        this.city = pCity;
    }

    /**
     * Get zip
     *
     * @return zip
     */
    public final String getZip() {
        // Zip is kept as text, so leading zeros and letters survive; no format check is made.
        return zip;
    }

    /**
     * Set zip
     *
     * @param pZip zip
     */
    public final void setZip(final String pZip) {
        this.zip = pZip;
    }

    /**
     * Get state
     *
     * @return state
     */
    public final String getState() {
        return state;
    }

    /**
     * Set state
     *
     * @param pState state
     */
    public final void setState(final String pState) {
        this.state = pState;
    }

    /**
     * Get country
     *
     * @return country
     */
    public final String getCountry() {
        return country;
    }

    /**
     * Set country
     *
     * @param pCountry country
     */
    public final void setCountry(final String pCountry) {
        this.country = pCountry;
    }

    /**
     * Get phone
     *
     * @return phone
     */
    public final String getPhone() {
        // Phone is stored as given; all six address fields start null and accept null.
        return phone;
    }

    /**
     * Set phone
     *
     * @param pPhone phone
     */
    public final void setPhone(final String pPhone) {
        this.phone = pPhone;
    }
}
