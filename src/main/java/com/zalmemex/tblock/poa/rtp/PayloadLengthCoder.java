/*
 * Writes and reads a length as a run of 0xFF bytes worth 255 each, closed by one remainder byte.
 * encodeLength fills backward so the run ends just before index end, and decodeLength scans
 * forward from position.
 */
package com.zalmemex.tblock.poa.rtp;

import com.zalmemex.tblock.android.util.Logger;

/**
 * Encodes and decodes a length written as a run of 0xFF bytes followed by the remainder byte.
 */
public class PayloadLengthCoder
{
	public byte[] data        = null;
	public int    position    = 0;
	public int    totalLength = 0;
	public int    end         = 0;
	public int    length      = 0;

	public PayloadLengthCoder(byte[] buffer, int pos)
	{
		data     = buffer;
		position = pos;
	}

	public void encodeLength(int _end, int _length)
	{
		try
		{
			int loop, remain, pos;
			
			end    = _end;
			length = _length;
			
			remain = length % 255;
			loop   = length - remain;
	
			pos = end - 1;
	
			// Example: 600 gives remainder 90 and loop 510, so two 0xFF bytes precede the byte 90,
			// position becomes end-3 and totalLength 603.
			data[pos] = (byte)(remain & 0xff);
			
			while (loop > 0)
			{
				data[--pos] = (byte)0xff;
				loop -= 255;
			}
	
			position = pos;
			totalLength = length + end - position;
		}
		catch (Exception e)
		{
			if (Logger.isErrorEnabled()) Logger.error("AAC", "error: " + e.getMessage(), e);
		}
	}

	public boolean decodeLength()
	{
		int unit = 0;
		
		try
		{
			totalLength = data.length - position;
			length        = 0;
	
			int index = position;
			// The first byte below 255 ends the run and is added too; reading past the array is
			// caught and returns false.
			while ((unit = (data[index++] & 0xff)) == 255)
			{
				length += 255;
			}
			
			length += unit;
			end = index;
		}
		catch (Exception e)
		{
			if (Logger.isErrorEnabled()) Logger.error("AAC", "error: " + e.getMessage(), e);
			return false;
		}
		
		return true;
	}
}
