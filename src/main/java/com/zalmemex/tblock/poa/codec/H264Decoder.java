/*
 * Decodes H.264 video through a native decoder whose handle and buffers come from the VideoDecoder
 * base class. prepare must run before decodeFrame: it loads the native libraries once (guarded by
 * the inherited initialized flag), decodes the base64 SPS and PPS, opens a decoder handle and
 * configures it with a length-prefixed record. decodeFrame feeds input in pieces until the
 * stream-info status reports a picture, and hands back the shared decodeBuffer. release frees the
 * handle and zeroes it.
 */
package com.zalmemex.tblock.poa.codec;

import com.zalmemex.tblock.android.common.ErrorObject;
import com.zalmemex.tblock.android.util.Logger;
import com.zalmemex.tblock.android.util.Util;
import com.zalmemex.tblock.media.core.AbstractReceiver;
import com.zalmemex.tblock.media.core.AudioFrame;
import com.zalmemex.tblock.poa.exception.CodecException;

import java.nio.ByteBuffer;
import java.util.Map;

public class H264Decoder extends VideoDecoder {
	boolean ready = false;
	int frameIndex = 0;
	long timestamp = 0;

	/**
	 * Keeps the downstream receiver and sizeTarget in inherited fields, for the base class's
	 * output and video-size handling.
	 */
	public H264Decoder(AbstractReceiver nextReceiver, VideoDecoder sizeTarget) {
		this.downstream = nextReceiver;
		this.sizeTarget=sizeTarget;
	}

	/**
	 * Reads the byte after a 4-byte start code, so data must hold at least offset+5 bytes. Its low
	 * five bits are the NAL type: 0x65 gives 5 and is accepted, while 0x41 gives 1 and is
	 * rejected.
	 */
	@Override
	public boolean acceptsInput(byte[] data,int offset) {
		// NAL unit type 5: IDR picture
		return (data[offset + 4] & 0x1f) == 5;
	}
	@Override
	protected byte[] decodeFrame(AudioFrame frame) {
    super.decodeFrame(frame);
    byte[] nextInputData = frame.data;

    int processedSize = 0;
    boolean remainedYet = false;

    // decode the input piece by piece until a picture is produced or the input is used up
  	do {
      // The result is taken as the count of bytes consumed, and a negative value means a decode
      // error. The whole remaining chunk is passed on each pass.
      int result = decode(nextInputData, nextInputData.length,
    		  decodeBuffer, frameSize, streamHandle);
  		if (result<0) {
			Logger.error(getClass().getSimpleName(),  " result : " +
		    		result);
		    return null;
	    } else {
	    	// Status index 8 selects the case. Values 1 to 3 return the same decodeBuffer array
	    	// each time, so the caller must use it before the next decode overwrites it.
	    	getStreamInfo(streamInfoBuffer, streamInfoBuffer.length, streamHandle);
	        if (streamInfoBuffer[8] == 1) {
	          return decodeBuffer;
	        } else if (streamInfoBuffer[8] == 2) {
	          return decodeBuffer;
	        } else if (streamInfoBuffer[8] == 3) {
	          return decodeBuffer;
	        }
	    	// For status 1001 or 1002, dimensions are read from indices 4 and 5. Size processing
	    	// is redone only when they differ from the current videoWidth/videoHeight.
	    	if (streamInfoBuffer[8] == 1001 || streamInfoBuffer[8] == 1002) {
			      if (this.videoWidth != streamInfoBuffer[4] || this.videoHeight != streamInfoBuffer[5]) {
			          processForVideoSize(null, false);
			      }
	    	}
	    }

  		processedSize += result;

  		// Continues only while bytes remain, the decoder consumed something, and it consumed less
  		// than the chunk. A result of 0 ends the loop instead of spinning. Example: a 1000-byte
  		// frame with result 600 leaves a 400-byte copy; a next result of 400 makes processedSize
  		// 1000, which stops the loop.
  		if (processedSize < frame.length && result > 0 && result < nextInputData.length) {
  			byte[] remaining = new byte[nextInputData.length - result];
			System.arraycopy(nextInputData, result, remaining, 0, remaining.length);
  			nextInputData = remaining;
  			remainedYet = true;
  		} else {
  			remainedYet = false;
  		}
  	} while (remainedYet);

	// Input was used up without a picture status, so there is nothing to pass on.
	return null;
	}

	@Override
	public Map prepare(Map param) {

		if (Logger.isDebugEnabled()) {
			Logger.debug(this.getClass().getSimpleName(), this.getClass().getSimpleName() + ":: prepare " );
		}

	    if (!initialized) {
	    	Logger.info(getClass().getSimpleName(), "Util.isNeonSupported() : " + Util.isNeonSupported());
			Logger.info(getClass().getSimpleName(), "Util.isVFPV3D16Supported() : " + Util.isVFPV3D16Supported());
			// The NEON library set is preferred, with the VFPv3-D16 set as fallback. With neither
			// feature, prepare throws before any handle exists.
			if (Util.isNeonSupported()) {
				System.loadLibrary("x264-140");
				System.loadLibrary("avutil-52");
				System.loadLibrary("avcodec-55");
				System.loadLibrary("H264-decoder");
			} else if (Util.isVFPV3D16Supported()) {
				System.loadLibrary("x264-140-vfpv3d16");
				System.loadLibrary("avutil-52_vfpv3d16");
				System.loadLibrary("avcodec-55_vfpv3d16");
				System.loadLibrary("H264-decoder_vfpv3d16");
			} else {
				Logger.error(getClass().getSimpleName(), "prepare fail because not support neon or vfp3-d16");
				throw new CodecException(
						new ErrorObject("E0030", "not support neon or vfp3-d16"));
			}
	      initialized = true;
	    }

	    this.videoSizeSet = false;
		this.params=param;

		// The value holds comma-separated base64 entries, SPS first and PPS second. A missing key
		// fails at split, and fewer than two entries throws.
		String spropParameterSets = (String) param.get("spropParameterSets");
		String[] spss = spropParameterSets.split(",");
		if (spss.length < 2) {
			throw new CodecException(new ErrorObject(
					"E0030",
					"VideoDecoder initialize failed : spropParameterSets invalid " + spropParameterSets));
		}
		byte[] startCode = new byte[4];
		startCode[3] = 1;
		byte[] sps = Util.decodeBase64(spss[0].getBytes());
		byte[] pps = Util.decodeBase64(spss[1].getBytes());
		// Each length is later written into a single byte, so anything above 0xFF is rejected
		// here.
		if (sps == null || pps == null || sps.length > 0xFF || pps.length > 0xFF) {
			throw new CodecException(new ErrorObject(
					"E0030",
					"VideoDecoder initialize failed : spropParameterSets invalid " + spropParameterSets));
		}

		if (Logger.isDebugEnabled()) {
			Logger.debug(getClass().getSimpleName(), "initialize");
		}
		// The handle is stored before the -1 check, so after a failure streamHandle holds -1.
		int initResult = initialize();
		streamHandle = initResult;
		if (Logger.isDebugEnabled()) {
			Logger.debug(getClass().getSimpleName(), "decoderPtr=" + streamHandle);
		}
	    if (initResult == -1) {
			Logger.error(getClass().getSimpleName(), "initialize result : " + initResult);
	    	throw new CodecException(
	      		new ErrorObject("E0030",
	      				"VideoDecoder initialize failed."));
	    }

		// The record is 0x02, 0x00, SPS length, 0x00, SPS, PPS length, 0x00, PPS. That is
		// sps+pps+6 bytes: a 20-byte SPS and a 4-byte PPS give 30.
		ByteBuffer nalBuffer = ByteBuffer.allocate(
				sps.length + 2 + pps.length + 4);

		nalBuffer.put((byte) 0x02);
		nalBuffer.put((byte) 0x00);
		nalBuffer.put((byte) sps.length);
		nalBuffer.put((byte) 0x00);
		nalBuffer.put(sps);
		nalBuffer.put((byte) pps.length);
		nalBuffer.put((byte) 0x00);
		nalBuffer.put(pps);

		int[] nalInfoLengths = new int[]{1};
		if (Logger.isDebugEnabled()) {
			Logger.debug(getClass().getSimpleName(), "configure");
		}
		int configResult = configure(nalBuffer.array(), nalInfoLengths,
				nalInfoLengths.length, streamHandle);
		if (Logger.isDebugEnabled()) {
			Logger.debug(getClass().getSimpleName(), "configure : result=" + configResult);
		}

	    // A configure failure is not fatal: decoding proceeds with a 200-byte buffer. On success,
	    // processForVideoSize sizes the buffer, with the same fallback if it leaves it null or
	    // empty.
	    if (configResult < 0) {
	    	frameSize = 200;
	    	decodeBuffer = new byte[frameSize];
	    } else {

	    	this.processForVideoSize(param, true);

	    	if (this.decodeBuffer==null || this.decodeBuffer.length==0) {
	    		frameSize = 200;
	    		decodeBuffer = new byte[frameSize];
	    	}
	    }

		frameIndex=0;
		timestamp=0;
		return param;
	}

	@Override
	public void release() {
		Logger.debug(this.getClass().getSimpleName(), "H264 " + "uninitialize");
		// The handle is freed only when nonzero and then zeroed, so a second release does nothing.
		if (streamHandle!=0) {
			uninitialize(streamHandle);
		}
		streamHandle=0;
	}

}
