package com.zalmemex.lookietalkie.lsmp.client.old.packet;

/**
 * Send custom message packet
 */
public final class SendCustomMessagePacket extends LsmpPacket {

    /** Server name */
    private String serverName;

    /** Server host */
    private String serverHost;

    /** Server port */
    private String serverPort;

    /** Constructor */
    public SendCustomMessagePacket() {
        // Fixes command and type; readHeader can overwrite both when this object receives a
        // packet.
        super.initHeader((byte) 0xf4, (byte) 0x01);
    }

    /**
     * Get server name
     *
     * @return server name
     */
    public final String getServerName() {
        // Name, host and port start null.
        return serverName;
    }

    /**
     * Set server name
     *
     * @param pServerName server name
     */
    public final void setServerName(final String pServerName) {
        this.serverName = pServerName;
    }

    /**
     * Get server host
     *
     * @return server host
     */
    public final String getServerHost() {
        return serverHost;
    }

    /**
     * Set server host
     *
     * @param pServerHost server host
     */
    public final void setServerHost(final String pServerHost) {
        this.serverHost = pServerHost;
    }

    /**
     * Get server port
     *
     * @return server port
     */
    public final String getServerPort() {
        // The port is kept as text with no check that it lies in 0 to 65535; callers must parse
        // it.
        return serverPort;
    }

    /**
     * Set server port
     *
     * @param pServerPort server port
     */
    public final void setServerPort(final String pServerPort) {
        this.serverPort = pServerPort;
    }
}
