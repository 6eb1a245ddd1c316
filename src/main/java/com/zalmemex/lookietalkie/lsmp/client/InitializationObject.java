/*
 * Plain mutable holder: each field has a getter and a setter with no checks. Any field never set
 * keeps its Java default: null for the references, 0 for the port and false for the TLS flag.
 */
package com.zalmemex.lookietalkie.lsmp.client;

import android.content.Context;

/**
 * Settings that LSMPClient.initialize reads: the event listener, the context and the LSMP server
 * address, port and TLS flag.
 */
public class InitializationObject {
    private LSMPClientEvent clientEvent;
    /**
     * Holds a strong reference to whatever context is passed, for as long as this object lives.
     */
    private Context context;
    private String lsmpServerAddress;
    private int lsmpServerPort;
    /**
     * Read back through isSocketSecurity; it stays false unless setSocketSecurity(true) is called.
     */
    private boolean socketSecurity;

    public LSMPClientEvent getClientEvent() {
        return clientEvent;
    }

    public void setClientEvent(LSMPClientEvent clientEvent) {
        this.clientEvent = clientEvent;
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public String getLsmpServerAddress() {
        return lsmpServerAddress;
    }

    public void setLsmpServerAddress(String lsmpServerAddress) {
        this.lsmpServerAddress = lsmpServerAddress;
    }

    public int getLsmpServerPort() {
        return lsmpServerPort;
    }

    public void setLsmpServerPort(int lsmpServerPort) {
        this.lsmpServerPort = lsmpServerPort;
    }

    public boolean isSocketSecurity() {
        return socketSecurity;
    }

    public void setSocketSecurity(boolean socketSecurity) {
        this.socketSecurity = socketSecurity;
    }
}
