package com.zalmemex.lookietalkie.lsmp.client.old.packet;

/**
 * Send chat message packet
 */
public final class SendChatMessagePacket extends LsmpPacket {

    /** Title */
    private String title;

    /** First name */
    private String firstName;

    /** Last name */
    private String lastName;

    /** Street */
    private String street;

    /** City */
    private String city;

    /** Region */
    private String region;

    /** Postal code */
    private String postalCode;

    /** Country */
    private String country;

    /** Mobile */
    private String mobile;

    /** Home phone */
    private String homePhone;

    /**Work phone*/
    private String workPhone;

    /**Fax*/
    private String fax;

    /**Website*/
    private String website;

    /**
     * Constructor
     */
    public SendChatMessagePacket() {
        // Sets the command/type pair; flag, reserved and body length start at zero.
        super.initHeader((byte) 0x37, (byte) 0x01);
    }

    /**
     * Get title
     *
     * @return title
     */
    public final String getTitle() {
        // All thirteen fields start null and each setter stores its argument unchanged, including
        // null or empty strings.
        return title;
    }

    /**
     * Set title
     *
     * @param pTitle title
     */
    public final void setTitle(final String pTitle) {
        this.title = pTitle;
    }

    /**
     * Get first name
     *
     * @return first name
     */
    public final String getFirstName() {
        return firstName;
    }

    /**
     * Set first name
     *
     * @param pFirstName first name
     */
    public final void setFirstName(final String pFirstName) {
        this.firstName = pFirstName;
    }

    /**
     * Get last name
     *
     * @return last name
     */
    public final String getLastName() {
        return lastName;
    }

    /**
     * Set last name
     *
     * @param pLastName last name
     */
    public final void setLastName(final String pLastName) {
        this.lastName = pLastName;
    }

    /**
     * Get home phone
     *
     * @return home phone
     */
    public final String getHomePhone() {
        // Home, work and mobile numbers and fax are plain text; no digit or length check is made.
        return homePhone;
    }

    /**
     * Set home phone
     *
     * @param pHomePhone home phone
     */
    public final void setHomePhone(final String pHomePhone) {
        this.homePhone = pHomePhone;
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
     * Get region
     *
     * @return region
     */
    public final String getRegion() {
        // Region and country are free text with no code list applied.
        return region;
    }

    /**
     * Set region
     *
     * @param pRegion region
     */
    public final void setRegion(final String pRegion) {
        this.region = pRegion;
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
     * Get mobile
     *
     * @return mobile
     */
    public final String getMobile() {
        return mobile;
    }

    /**
     * Set mobile
     *
     * @param pMobile mobile
     */
    public final void setMobile(final String pMobile) {
        this.mobile = pMobile;
    }

    /**
     * Get postal code
     *
     * @return postal code
     */
    public final String getPostalCode() {
        // The postal code is a string, so leading zeros and letters are kept.
        return postalCode;
    }

    /**
     * Set postal code
     *
     * @param pPostalCode postal code
     */
    public final void setPostalCode(final String pPostalCode) {
        this.postalCode = pPostalCode;
    }

    /**
     * Get work phone
     *
     * @return work phone
     */
    public final String getWorkPhone() {
        return workPhone;
    }

    /**
     * Set work phone
     *
     * @param pWorkPhone work phone
     */
    public final void setWorkPhone(final String pWorkPhone) {
        this.workPhone = pWorkPhone;
    }

    /**
     * Get fax
     *
     * @return fax
     */
    public final String getFax() {
        return fax;
    }

    /**
     * Set fax
     *
     * @param pFax fax
     */
    public final void setFax(final String pFax) {
        this.fax = pFax;
    }

    /**
     * Get website
     *
     * @return website
     */
    public final String getWebsite() {
        // The website is stored unparsed.
        return website;
    }

    /**
     * Set website
     *
     * @param pWebsite website
     */
    public final void setWebsite(final String pWebsite) {
        this.website = pWebsite;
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

}
