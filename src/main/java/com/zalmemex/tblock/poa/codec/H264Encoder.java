/*
 * Sets up a native H.264 encoder. The first prepare loads the CPU-specific native libraries and
 * sets the running flag. Each call creates a handle and configures it with video settings taken
 * from the Controller passed to the constructor.
 */
package com.zalmemex.tblock.poa.codec;

import com.zalmemex.tblock.android.common.ErrorObject;
import com.zalmemex.tblock.android.util.Logger;
import com.zalmemex.tblock.android.util.Util;
import com.zalmemex.tblock.poa.core.controller.Controller;
import com.zalmemex.tblock.poa.exception.CodecException;

import java.util.Map;

public class H264Encoder extends VideoEncoder {

	public H264Encoder(Controller controller) {
		this.controller = controller;
	}

	@Override
	public Map prepare(Map param) {

		if (!running) {
			if (Util.isNeonSupported()) {
				System.loadLibrary("x264-140");
				System.loadLibrary("avutil-52");
				System.loadLibrary("avcodec-55");
				System.loadLibrary("H264-encoder");
			} else if (Util.isVFPV3D16Supported()) {
				System.loadLibrary("x264-140-vfpv3d16");
				System.loadLibrary("avutil-52_vfpv3d16");
				System.loadLibrary("avcodec-55_vfpv3d16");
				System.loadLibrary("H264-encoder_vfpv3d16");
			} else {
				Logger.error(getClass().getSimpleName(), "prepare fail because not support neon or vfp3-d16");
				throw new CodecException(
						new ErrorObject("E0030", "not support neon or vfp3-d16"));
			}
			running = true;
		}

		// A result of -1 means no encoder was created. Any other value becomes handlePtr for
		// configure and later encoding.
		int initRtn = initialize();
		if (initRtn == -1) {
  	    	throw new CodecException(new ErrorObject(
  	    			"E0023",
  	    			"video encoder initialize fail. result=" + initRtn));
		}

		handlePtr = initRtn;

	    // Width, height, I-frame rate, send fps and bitrate come from the controller, between
	    // fixed first, second and last entries. The fps is truncated and raised to at least 1: 0.5
	    // becomes 1, 15.7 becomes 15.
	    int[] h264Param = {
	       3003,
	       0,
	       controller.getVideoWidth(),
	       controller.getVideoHeight(),
	       controller.getVideoIFrameRate(),
	       controller.getSendFps() < 1.0F ? 1 : (int) controller.getSendFps(),
	       controller.getVideoBitrate(),
	       0
	    };

		int configRtn =configure(h264Param, h264Param.length, handlePtr);
		if (configRtn < 0) {
	    	throw new CodecException(
	      		new ErrorObject("E0023",
	      				"video encoder configure fail"));
		}

	    // Returns null rather than the parameter map the decoders return.
	    return null;
	}
}
