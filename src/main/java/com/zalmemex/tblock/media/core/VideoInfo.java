/*
 * Holds stream video parameters and turns an SDP sprop-parameter-sets value, made of one or two
 * comma-separated Base64 strings, into a single codec-info byte array. The array starts with a
 * 0x2, 0x0 pair. Each parameter set is then written as a one-byte length, a zero byte and the raw
 * set bytes.
 */
package com.zalmemex.tblock.media.core;

import android.util.Base64;

import com.zalmemex.tblock.android.util.Logger;
import com.zalmemex.tblock.android.util.Util;

import java.nio.ByteBuffer;

public class VideoInfo {
	public int codec = 0;
	public int width = 0;
	public int height = 0;
	public byte[] codecInfo = null; 
	public int codecInfoLen = 0;
	public int clockRate = 0 ;

	public static byte[] changeSDPCodecInfoToCCFTCodecInfo(String spropParameterSets) {
		
		Logger.debug("VideoInfo", "changeSDPCodecInfoToCCFTCodecInfo spropParameterSets : "+spropParameterSets);
		
		if (spropParameterSets == null || spropParameterSets.equals(","))
			return null;
		
		String[] sps = spropParameterSets.split(",");
		
		if (sps.length < 0) return null;

		byte[] NAL_PREFIX = new byte[] {0x0, 0x0, 0x0, 0x1};
		
		ByteBuffer codecBf = null;
		
		// The buffer size is the 4 leading and first-length bytes, plus 2 for the second length
		// pair, plus both sets, which matches the bytes written exactly. Input with more than two
		// comma-separated parts leaves codecBf null, so null is returned.
		if (sps.length == 2) {
			byte[] sps0 = Util.decodeBase64(sps[0].getBytes());
			byte[] sps1 = Util.decodeBase64(sps[1].getBytes());

			codecBf = ByteBuffer.allocate(NAL_PREFIX.length + 2 
					+ sps0.length + sps1.length);
			
			// Write sps0
			codecBf.put((byte)0x2);
			codecBf.put((byte)0x0);			
			codecBf.put((byte)(sps0.length));
			codecBf.put((byte)(0x0));
			codecBf.put(sps0);

			// Write sps1
			codecBf.put((byte)(sps1.length));
			codecBf.put((byte)(0x0));
			codecBf.put(sps1);
		}else if (sps.length == 1){
			byte[] sps0 = Util.decodeBase64(sps[0].getBytes());
			boolean sps1ok = false;
			int index = -1;
			// Look for a PPS NAL header (0x68) from the end
			for (int i = sps0.length - 1; i>=0; i--) { 
				if (sps0[i] == 0x68) {
					index = i;
					sps1ok = true;
					break;
				}
			}
			
			// Example: 30 decoded bytes whose last 0x68 sits at index 24 give a 24-byte first set
			// and a 6-byte second set, in a 36-byte buffer. An 0x68 at index 0 gives an empty
			// first set.
			if (sps1ok) {
				// The tail from the last 0x68 byte becomes the second set, and the bytes before it
				// are written as the first set.
				byte[] sps1 = new byte[sps0.length - index];
				System.arraycopy(sps0,index,sps1,0,sps1.length);
				codecBf = ByteBuffer.allocate(NAL_PREFIX.length + 2 
						+ index + sps1.length);
				
				// Write sps0
				codecBf.put((byte)0x2);
				codecBf.put((byte)0x0);			
				codecBf.put((byte)index);
				codecBf.put((byte)0x0);		
				codecBf.put(sps0, 0, index);

				// Write sps1
				codecBf.put((byte)(sps1.length));
				codecBf.put((byte)(0x0));
				codecBf.put(sps1);
				
			}else {
				// With no 0x68 byte, the whole decoded value is written as one set and no second
				// length pair follows.
				codecBf = ByteBuffer.allocate(NAL_PREFIX.length 
						+ sps0.length);
				// Write sps0
				codecBf.put((byte)0x2);
				codecBf.put((byte)0x0);			
				codecBf.put((byte)sps0.length);
				codecBf.put((byte)0x0);	
				codecBf.put(sps0);
			}
		}

		return codecBf == null ? null : codecBf.array();
	}
	
	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("codec : ");
		sb.append(codec);
		sb.append(" width : ");
		sb.append(width);
		sb.append(" height : ");
		sb.append(height);
		sb.append(" clockRate : ");
		sb.append(clockRate);
		sb.append(" codecInfoLen : ");
		sb.append(codecInfoLen);
		sb.append(" codecInfo : ");
		if (codecInfo != null )
			sb.append(new String(Base64.encodeToString(codecInfo, Base64.DEFAULT)));
			
		return sb.toString();
	}
}
