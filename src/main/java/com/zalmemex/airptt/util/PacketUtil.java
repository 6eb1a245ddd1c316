/*
 * Converts between bytes and values for a packet protocol: big-endian int and short assembly,
 * single-bit get and set, and UTF-8 strings. It also reads NUL-terminated fields from a
 * ByteBuffer, leaving the position just past the terminator on success and restored on failure.
 */
package com.zalmemex.airptt.util;

import com.zalmemex.tblock.android.util.Logger;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

public class PacketUtil {
	
	public static final String PROTOCAL_CHARSET = "UTF-8";
	
	public static int byteToInt(byte b0, byte b1, byte b2, byte b3) {
		// Masking with 0xFF stops sign extension; bytes 00 00 01 02 give 258.
		return (b0 & 0xFF) << 24 | (b1 & 0xFF) << 16 | (b2 & 0xFF) << 8 | b3&0xFF;
	}
	
	public static short byteToShort(byte b0, byte b1) {
		return (short)((b0 & 0xFF) << 8 | b1 & 0xFF  );
	}
		
	public static String byteToString(byte[] b) {
		String result = "";
		try {
			result = new String(b, PROTOCAL_CHARSET );
		} catch (UnsupportedEncodingException e) {
		}
		return result;
	}
	
	/**
	 * Bit 0 is the least significant bit.
	 */
	public static boolean getBit(byte b, int bitPosition) {
        return (b & (1 << bitPosition)) != 0;
    }
	
	/**
	 * Starting at position 10 with bytes 'a','b',0 the scan stops at 13, endOffset is 11 and the
	 * field length is 11 - 10 + 1 = 2. After the copy the position is 12, and skipping the NUL
	 * leaves it at 13. A field with no NUL before the limit throws BufferUnderflowException, which
	 * is rethrown after the position is reset to where it started.
	 */
	public static byte[] parseCOctectByte(ByteBuffer buffer) {
		
		try{
			buffer.mark();
			while (buffer.get() != '\0');
			int endOffset = buffer.position() - 2;
			buffer.reset();
			byte[] field = new byte[endOffset - buffer.position() + 1];
			buffer.get(field);
			// skip terminating null
			buffer.position(buffer.position() + 1);
			return field;
			
		}catch(Exception e){
			Logger.error(PacketUtil.class.getSimpleName(), "parseCOctectByte error", e);
			
			if(buffer != null)
				buffer.reset();
			
			throw e;
		}
	}
	
	public static String parseCOctectString(ByteBuffer buffer) throws UnsupportedEncodingException {
		
		try{
			buffer.mark();
			
			while (buffer.get() != '\0');
	
			int endOffset = buffer.position() - 2;
			
			buffer.reset();
			byte[] field = new byte[endOffset - buffer.position() + 1];
			buffer.get(field);
			
			String string = new String(field, PROTOCAL_CHARSET);
			
			// skip terminating null
			buffer.position(buffer.position() + 1);
	
			return string;		
			
		}catch(Exception e){
			
			if(buffer != null)
				buffer.reset();
			
			throw e;
		}
	}
	
	/**
	 * Returns defaultValue on any failure; the inner reset has already put the buffer back at its
	 * starting position.
	 */
	public static String parseCOctectString(ByteBuffer buffer, String defaultValue) {
		
		try {
			defaultValue = parseCOctectString(buffer);
			
		} catch (Exception e) {
			Logger.debug(PacketUtil.class.getSimpleName(), "parseCOctectString exception");
		}
		
		return defaultValue;
	}
	
	/**
	 * Clearing uses the mask 0xFF ^ bit, so setBit(false, 0x0F, 1) yields 0x0D.
	 */
	public static byte setBit(boolean value, byte src, int bitPosition) {
		if(value)
			src |= 1 << bitPosition;
		else
			src &= 0xFF ^ (1 << bitPosition);       
		return src;
    }
	
	public static byte[] stringToByte(String str) {

		// A null string becomes an empty array rather than an exception.
		if(str == null)
			str = "";
		byte[] bytes = null;
		try{
			bytes = str.getBytes(PROTOCAL_CHARSET);
		}catch(UnsupportedEncodingException e){
			bytes = str.getBytes();
		}	
		return bytes;
	}
}
