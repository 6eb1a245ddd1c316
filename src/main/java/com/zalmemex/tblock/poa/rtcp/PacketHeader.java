/*
 * Holds a packet header's flags, type and length as public fields.
 */
package com.zalmemex.tblock.poa.rtcp;

public class PacketHeader {

    public byte flags;
    public byte type;
    public short length;
    
}
