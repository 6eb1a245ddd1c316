/*
 * Holds one RTCP packet in a byte array sized to the packet. parseHeader reads the version, type,
 * length field and SSRC from the first eight bytes and sets the header and payload sizes.
 * serialize writes an APP or RR header from the public fields once setPacketType has chosen the
 * type. Both methods share the public fields, so parsed values stay in them until overwritten.
 */
package com.zalmemex.tblock.poa.rtp;

import com.zalmemex.tblock.android.util.Logger;

public class RtcpPacket
{
	public static final int TYPE_NONE = -1;
	
	public static final int TYPE_SR   = 200;
	public static final int TYPE_RR   = 201;
	public static final int TYPE_SDES = 202;
	public static final int TYPE_BYE  = 203;
	public static final int TYPE_APP  = 204;
	
	private int packetType  = TYPE_NONE;
	
	public byte[]   buffer        = null;
	public int      version       = 2;
	public int      offset        = 0;
	public int      padding       = 0;
	public int      count         = 0;
	public long     timestamp     = 0;
	public int      ssrc          = 0;
	public int      lengthField   = 0;
	public int      headerLength  = 0;
	public int      payloadLength = 0;

	public RtcpPacket(int length)
	{
		buffer = new byte[length];
	}
	
	public int parseHeader()
	{
		try
		{
			version       = (buffer[0] & 0xc0) >> 6;
			packetType    = (buffer[1] & 0xff);
			lengthField   = (buffer[2] << 8 | buffer[3] & 0xff);
			ssrc           = (buffer[4] & 0xff) << 24 | (buffer[5] & 0xff) << 16 | (buffer[6] & 0xff) <<  8 | (buffer[7] & 0xff);
	
			headerLength  = (packetType == TYPE_SR || packetType == TYPE_RR) ? 8 : 12;
			// The payload starts at byte 8 for SR and RR packets, and at byte 12 for other packet types.
			offset        = headerLength;
			// The payload runs to the end of the array, so the buffer must hold exactly one
			// packet.
			payloadLength = buffer.length - headerLength;
		}
		catch (Exception e)
		{
			if (Logger.isErrorEnabled()) Logger.error("RTCP", "error: " + e.getMessage(), e);
			return TYPE_NONE;
		}
		
		return packetType;
	}

	public void setPacketType(int packetType) 
	{
		this.packetType = packetType;
	}

	public boolean serialize() 
	{
		// Without a type there is nothing to write; SR, SDES and BYE types return true with the
		// buffer unchanged.
		if (packetType == -1) return false;
		if(packetType == TYPE_APP){		// APP
			// The length field counts 32-bit words minus one: the 12-byte APP header is three
			// words, giving 2, and the 8-byte RR header below gives 1.
			lengthField     = 2;
			// With version 2 and zero padding and count this byte is 0x80; count fills the low
			// five bits.
			buffer[0]   = (byte)(version << 6 | padding << 5 | count);
			buffer[1]   = (byte)(packetType);
			buffer[2]   = (byte)(lengthField >>> 8);
			buffer[3]   = (byte)(lengthField);
			buffer[4]   = (byte)(ssrc >>> 24);
			buffer[5]   = (byte)(ssrc >>> 16);
			buffer[6]   = (byte)(ssrc >>> 8);
			buffer[7]   = (byte)(ssrc);
			buffer[8]   = (byte)(0);
			buffer[9]   = (byte)(0);
			buffer[10]  = (byte)(0);
			buffer[11]  = (byte)(0);
			headerLength    = 12;
		}else if(packetType == TYPE_RR){
			lengthField     = 1;
			buffer[0]   = (byte)(version << 6 | padding << 5 | count);
			buffer[1]   = (byte)(packetType);
			buffer[2]   = (byte)(lengthField >>> 8);
			buffer[3]   = (byte)(lengthField);
			buffer[4]   = (byte)(ssrc >>> 24);
			buffer[5]   = (byte)(ssrc >>> 16);
			buffer[6]   = (byte)(ssrc >>> 8);
			buffer[7]   = (byte)(ssrc);
			headerLength    = 8;
		}
		
		return true;
	}
}
