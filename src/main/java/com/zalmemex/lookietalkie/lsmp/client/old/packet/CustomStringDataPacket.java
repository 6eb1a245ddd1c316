package com.zalmemex.lookietalkie.lsmp.client.old.packet;

/**
 * Custom string data packet (command 98). The request carries first, second and third (user id,
 * key, value); the response fills fourth, fifth and sixth (data id, request, response).
 */
public final class CustomStringDataPacket extends LsmpPacket {

    public String first;
    public String second;
    public String third;
    public String fourth;
    public String fifth;
    public String sixth;

    /**
     * Constructor
     */
    public CustomStringDataPacket() {
        super.initHeader((byte) 0x62, (byte) 0x01);
    }
}
