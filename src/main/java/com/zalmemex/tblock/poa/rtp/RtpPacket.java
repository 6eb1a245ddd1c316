/*
 * Holds one RTP packet in a byte array with the 12-byte fixed header. serializeHeader packs the
 * public header fields into bytes 0 to 11 in network order, and parseHeader unpacks them and
 * treats the rest of the given length as payload. clone makes a field-by-field copy through
 * Object.clone, so the copy shares the same buffer array. toHexDigit maps 0 to 15 to one uppercase
 * hex character and any other value to an empty string.
 */
package com.zalmemex.tblock.poa.rtp;

import com.zalmemex.tblock.android.util.Logger;

public class RtpPacket implements Cloneable
{
	public byte[]      buffer        = null;
	// RTP: RFC3550
	public int         version       = 2;
	public int         padding       = 0;
	public int         payloadType   = 0;
	public int         extension     = 0;
	public int         csrcCount     = 0;
	/**
	 * Defaults to 1, so serializeHeader sets the marker bit unless the caller clears it.
	 */
	public int         marker        = 1;
	public int         headerLength  = 0;
	public int         payloadOffset = 0;
	public int         payloadLength = 0;
	public long        sequenceNumber  = 0;
	public long        timestamp     = 0;
	public int         ssrc          = 0;

	public RtpPacket(int length)
	{
		buffer = new byte[length];
	}

	public static String toHexDigit(int digit)
	{
		if (digit == 0)
		{
			return "0";
		}
		else if (digit == 1)
		{
			return "1";
		}
		else if (digit == 2)
		{
			return "2";
		}
		else if (digit == 3)
		{
			return "3";
		}
		else if (digit == 4)
		{
			return "4";
		}
		else if (digit == 5)
		{
			return "5";
		}
		else if (digit == 6)
		{
			return "6";
		}
		else if (digit == 7)
		{
			return "7";
		}
		else if (digit == 8)
		{
			return "8";
		}
		else if (digit == 9)
		{
			return "9";
		}
		else if (digit == 10)
		{
			return "A";
		}
		else if (digit == 11)
		{
			return "B";
		}
		else if (digit == 12)
		{
			return "C";
		}
		else if (digit == 13)
		{
			return "D";
		}
		else if (digit == 14)
		{
			return "E";
		}
		else if (digit == 15)
		{
			return "F";
		}
		return "";
	}

	public void serializeHeader()
	{
		// Version sits in the top two bits, padding in bit 5, extension in bit 4 and the CSRC
		// count in the low four; version 2 with the rest zero gives 0x80.
		buffer[0 ] = (byte)(version << 6 | padding << 5 | extension << 4 | csrcCount);
		// payloadType must stay within 0 to 127, or its high bit would merge with the marker bit.
		buffer[1 ] = (byte)(marker << 7 | payloadType & 0xff);
		// Only the low 16 bits of sequenceNumber and the low 32 bits of timestamp reach the wire.
		buffer[2 ] = (byte)(sequenceNumber >>> 8);
		buffer[3 ] = (byte)sequenceNumber;
		buffer[4 ] = (byte)(timestamp >>> 24);
		buffer[5 ] = (byte)(timestamp >>> 16);
		buffer[6 ] = (byte)(timestamp >>> 8);
		buffer[7 ] = (byte)timestamp;
		buffer[8 ] = (byte)(ssrc >>> 24);
		buffer[9 ] = (byte)(ssrc >>> 16);
		buffer[10] = (byte)(ssrc >>> 8);
		buffer[11] = (byte)ssrc;

		headerLength = 12;
	}

	public boolean parseHeader(int length)
	{
		try
		{
			version        = (buffer[ 0] & 0xff & 0xc0) >> 6;
			// padding keeps the bit in place, so it reads 0 or 32 rather than 0 or 1.
			padding        = (buffer[ 0] & 0xff & 0x20);
			payloadType    = (buffer[ 1] & 0xff & 0x7f);
			marker         = (buffer[ 1] & 0xff & 0x80) >> 7;
			sequenceNumber = ((buffer[ 2] & 0xff) << 8 | buffer[ 3] & 0xff) & 0xffffffffL;
			timestamp      = ((buffer[ 4] & 0xff) << 24 & 0xff000000 | (buffer[ 5] & 0xff) << 16 & 0xff0000 | (buffer[ 6] & 0xff) <<  8 & 0xff00 | (buffer[ 7] & 0xff) & 0xff) & 0xffffffffL;
			ssrc           = (buffer[ 8] & 0xff) << 24 | (buffer[ 9] & 0xff) << 16 | (buffer[10] & 0xff) <<  8 | (buffer[11] & 0xff);
	
			headerLength  = 12;
			payloadOffset = headerLength;
			// Example: a 172-byte frame gives a 160-byte payload starting at offset 12.
			payloadLength = length - headerLength;
		}
		catch (Exception e)
		{
			if (Logger.isErrorEnabled()) Logger.error("RTP", "error: " + e.getMessage(), e);
			return false;
		}
		
		return true;
	}

	@Override
	public Object clone()
	{
		Object rtpPacket = null;

		try
		{
			rtpPacket  = super.clone();
		}
		catch (Exception e)
		{
			Logger.error(getClass().getSimpleName(), "clone error", e);
		}
	
		return rtpPacket;
	}
}
