package com.zalmemex.lookietalkie.lsmp.client.old.packet;

/**
 * Chat invite accepted event
 */
public final class ChatInviteAcceptedEvent extends LsmpPacket {

    /** Latitude */
    private String latitude;

    /** Longitude */
    private String longitude;

    /** Altitude */
    private String altitude;

    /**Speed*/
    private String speed;

    /** Heading */
    private String heading;

    /** Accuracy */
    private String accuracy;

    /** Timestamp */
    private String timestamp;

    /** Prefix */
    public String prefix = "";

    /** Suffix */
    public String suffix = "";

    /** Separator */
    public String separator = "";

    /**
     * Constructor
     */
    public ChatInviteAcceptedEvent() {
        // Fixes command and type; the public prefix, suffix and separator start empty rather than
        // null.
        super.initHeader((byte) 0x83, (byte) 0x03);
    }

    /**
     * Get latitude
     *
     * @return latitude
     */
    public final String getLatitude() {
        // Latitude and longitude are kept as text; no range check such as -90 to 90 is made here.
        return latitude;
    }

    /**
     * Set latitude
     *
     * @param pLatitude latitude
     */
    public final void setLatitude(final String pLatitude) {
        this.latitude = pLatitude;
    }

    /**
     * Get longitude
     *
     * @return longitude
     */
    public final String getLongitude() {
        return longitude;
    }

    /**
     * Set longitude
     *
     * @param pLongitude longitude
     */
    public final void setLongitude(final String pLongitude) {
        this.longitude = pLongitude;
    }

    /**
     * Get altitude
     *
     * @return altitude
     */
    public final String getAltitude() {
        // Altitude, speed, heading and accuracy are also unparsed strings with no unit or range
        // enforced.
        return altitude;
    }

    /**
     * Set altitude
     *
     * @param pAltitude altitude
     */
    public final void setAltitude(final String pAltitude) {
        this.altitude = pAltitude;
    }

    /**
     * Get speed
     *
     * @return speed
     */
    public final String getSpeed() {
        return speed;
    }

    /**
     * Set speed
     *
     * @param pSpeed speed
     */
    public final void setSpeed(final String pSpeed) {
        this.speed = pSpeed;
    }

    /**
     * Get heading
     *
     * @return heading
     */
    public final String getHeading() {
        return heading;
    }

    /**
     * Set heading
     *
     * @param pHeading heading
     */
    public final void setHeading(final String pHeading) {
        this.heading = pHeading;
    }

    /**
     * Get accuracy
     *
     * @return accuracy
     */
    public final String getAccuracy() {
        return accuracy;
    }

    /**
     * Set accuracy
     *
     * @param pAccuracy accuracy
     */
    public final void setAccuracy(final String pAccuracy) {
        this.accuracy = pAccuracy;
    }

    /**
     * Get timestamp
     *
     * @return timestamp
     */
    public final String getTimestamp() {
        // Timestamp is stored as given, with no format check; all seven fields start null.
        return timestamp;
    }

    /**
     * Set timestamp
     *
     * @param pTimestamp timestamp
     */
    public final void setTimestamp(final String pTimestamp) {
        this.timestamp = pTimestamp;
    }
}
