/*
 * Decodes MPEG-4 video with a native decoder whose handle and buffers come from VideoDecoder.
 * prepare loads the library once, opens a handle, converts the videoConfig string into bytes, and
 * configures the decoder with a length-prefixed block. It then sizes the output through
 * processForVideoSize. decodeFrame decodes up to twice per frame and returns the shared
 * decodeBuffer only when stream info reports a picture.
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

public class MPEG4Decoder extends VideoDecoder {

	public MPEG4Decoder(AbstractReceiver nextReceiver, VideoDecoder sizeTarget) {
		this.downstream = nextReceiver;
		this.sizeTarget=sizeTarget;
	}

	@Override
	public boolean acceptsInput(byte[] data,int offset) {
		// Accepts when the top two bits of the byte at offset+4 are zero: 0x00 and 0x3F pass, 0x40
		// fails.
		return (data[offset + 4] & 0xC0) == 0;
	}

	@Override
	protected byte[] decodeFrame(AudioFrame audioFrame) {
	    super.decodeFrame(audioFrame);
		int result = 0;

    	result = decode(audioFrame.data, audioFrame.data.length, decodeBuffer,
				    			frameSize, streamHandle);

		// decode the rest when the first call left more than a few bytes unused
		if (result >= 0 && result + 3 < audioFrame.data.length) {
			byte[] nextInput = new byte[audioFrame.data.length - result];
			System.arraycopy(audioFrame.data, result, nextInput, 0, nextInput.length);
			result = decode(nextInput, nextInput.length, decodeBuffer,
							frameSize, streamHandle);
		}

		// The size is set up lazily if prepare's sizing did not mark it set.
		if (!videoSizeSet) {
		      processForVideoSize(null, false);
		}

		byte[] returnBuffer = null;
		getStreamInfo(streamInfoBuffer, streamInfoBuffer.length, streamHandle);
		int streamType = streamInfoBuffer[8];
		// Both the last decode result and the status at index 8 decide; a zero result returns null
		// even with a picture status.
		if (result > 0 && (streamType == 1 || streamType == 2 ||
		    streamType == 3)) {
			returnBuffer = decodeBuffer;
		}
		return returnBuffer;
	}

	@Override
	public Map prepare(Map param) {

		if (Logger.isDebugEnabled()) {
			Logger.debug(this.getClass().getSimpleName(), this.getClass().getSimpleName() + ":: prepare " );
		}

	    if (!initialized) {
	     	System.loadLibrary("mpeg4-decoder");
	     	initialized = true;
	    }
	    this.videoSizeSet=false;
	    this.params=param;
		String mp4config = (String)param.get("videoConfig");
		int decoderPtr = initialize();
  	    // Both -1 and -100 mean failure, and only other values become streamHandle.
  	    if (decoderPtr == -1 || decoderPtr == -100) {
			throw new CodecException(
					new ErrorObject("E0023",
							"mpeg4 decoder initialize error"));
      	} else {
      		streamHandle = decoderPtr;
      	}

  	    byte[] config = Util.convertToByteArray(mp4config, 2);
  	    // The length must fit in the single length byte of the block.
  	    if (config == null || config.length > 0xFF) {
			throw new CodecException(
					new ErrorObject("E0023",
							"mpeg4 decoder initialize error"));
  	    }

  	    // The block is 0x01, 0x00, length, 0x00, config, which is config.length + 4 bytes.
  	    ByteBuffer localByteBuffer = ByteBuffer.allocate(config.length + 2 + 2);

  	    localByteBuffer.put((byte) 0x01);
  	    localByteBuffer.put((byte) 0x00);
  	    localByteBuffer.put((byte) config.length);
  	    localByteBuffer.put((byte) 0x00);
  	    localByteBuffer.put(config);

  	    int[] configInfo = new int[1];
  	    configInfo[0] = 1;

  	    // The variable now holds the configure result, and a negative value aborts prepare.
  	    decoderPtr = configure(localByteBuffer.array(), configInfo, configInfo.length, streamHandle);
  	    if (decoderPtr < 0) {
    	    throw new CodecException(
        			new ErrorObject("E0023", "mpeg4 decoder configure error"));
        }

  	    if (Logger.isDebugEnabled()) {
  	      Logger.debug(this.getClass().getSimpleName(), this.getClass().getSimpleName() +
  	    		  ":: prepare3 : " + "configure: result=" + decoderPtr);
  	    }

  	    this.processForVideoSize(param, true);

   		return param;
	}

	@Override
	public void release() {
		// Frees the handle only when nonzero, then zeroes it so repeated release does nothing.
		if (streamHandle!=0) {
			uninitialize(streamHandle);
		}
		streamHandle=0;
	}
}
