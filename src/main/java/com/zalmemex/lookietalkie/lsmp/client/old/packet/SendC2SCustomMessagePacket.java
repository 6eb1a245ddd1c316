package com.zalmemex.lookietalkie.lsmp.client.old.packet;

/**
 * Send C2S custom message packet
 */
public final class SendC2SCustomMessagePacket extends LsmpPacket {

    /** Device id */
    private String deviceId;

    /** Device name */
    private String deviceName;

    /** Model */
    private String model;

    /** OS Version */
    private String osVersion;

    /**
     * Constructor
     */
    public SendC2SCustomMessagePacket() {
        // Sets the command/type pair and zeroes flag, reserved and body length.
        super.initHeader((byte) 0xf2, (byte) 0x01);
    }

    /**
     * Get device id
     *
     * @return device id
     */
    public final String getDeviceId() {
        // Device id, name, model and OS version start null; setters keep the reference as given,
        // including null or empty.
        return deviceId;
    }

    /**
     * Set device id
     *
     * @param pDeviceId device id
     */
    public final void setDeviceId(final String pDeviceId) {
        this.deviceId = pDeviceId;
    }

    /**
     * Get device name
     *
     * @return device name
     */
    public final String getDeviceName() {
        return deviceName;
    }

    /**
     * Set device name
     *
     * @param pDeviceName device name
     */
    public final void setDeviceName(final String pDeviceName) {
        this.deviceName = pDeviceName;
    }

    /**
     * Get model
     *
     * @return model
     */
    public final String getModel() {
        return model;
    }

    /**
     * Set model
     *
     * @param pModel model
     */
    public final void setModel(final String pModel) {
        this.model = pModel;
    }

    /**
     * Get os version
     *
     * @return os version
     */
    public final String getOsVersion() {
        // The version is a string, so comparing versions needs parsing first.
        return osVersion;
    }

    /**
     * Set os version
     *
     * @param pOsVersion os version
     */
    public final void setOsVersion(final String pOsVersion) {
        this.osVersion = pOsVersion;
    }
}
