/*
 * Sets up a native MPEG-4 video encoder for the controller's current video settings. On the first
 * prepare call it loads one of two native libraries, chosen by NEON support, and marks it loaded
 * in running. It then gets a native handle from initialize and passes a 20-slot int array of
 * dimensions, key-frame rate, fps and bitrate to configure. Any failure throws a CodecException.
 */
package com.zalmemex.tblock.poa.codec;

import com.zalmemex.tblock.android.common.ErrorObject;
import com.zalmemex.tblock.android.util.Logger;
import com.zalmemex.tblock.android.util.Util;
import com.zalmemex.tblock.poa.core.controller.Controller;
import com.zalmemex.tblock.poa.exception.CodecException;

import java.util.Map;

public class MPEG4Encoder extends VideoEncoder {

	public MPEG4Encoder(Controller controller) {
		this.controller = controller;
	}
	@Override
	public Map prepare(Map config) {
		int result =0;
		int fps = 0 ;
		// Setting running after the load means later prepare calls skip System.loadLibrary and
		// only create a new native handle.
		if(!running){
			if(Util.isNeonSupported())
				System.loadLibrary("mpeg4-encoder");
			else
				System.loadLibrary("mpeg4-encoder_tegra");
			running = true;
		}
		// initialize returns either a handle or an error code; only -1 and -100 count as failure,
		// and any other value becomes handlePtr.
		result = initialize();
		if(result == -1 || result == -100){
			throw new CodecException(new ErrorObject("E0023", "video encoder initialize fail. result="+result) );
		}
		
		this.handlePtr = result;
		if (Logger.isDebugEnabled()) {
			Logger.debug(getClass().getSimpleName(), "prepare : handlePtr=" + handlePtr);
		}
		
		int index = 0;
		// The slot order is what configure reads. Only the first 12 slots are set, and the rest
		// stay 0 but are still passed because the full length goes to configure.
		int[] encoderProperties = new int[20];
		encoderProperties[index++] = 0; 
		encoderProperties[index++] = 0;
		encoderProperties[index++] = controller.getVideoWidth();     	//width;
		encoderProperties[index++] = controller.getVideoHeight();    	//height;
		encoderProperties[index++] = controller.getVideoIFrameRate();   //iFrameRate;

		// Send fps is clamped and truncated, for example 0.5 becomes 1 and 29.97 becomes 29.
		fps = (controller.getSendFps() < 1) ? 1 : (int)controller.getSendFps(); 
		encoderProperties[index++] = fps;									//fps;
		
		encoderProperties[index++] = controller.getVideoBitrate();    	// bitrate;
		encoderProperties[index++] = 0;
		encoderProperties[index++] = 0;
		encoderProperties[index++] = 0;
		encoderProperties[index++] = 2;
		encoderProperties[index++] = 4;
		
		result = configure(encoderProperties, encoderProperties.length, handlePtr);
		
		if(result < 0){
			throw new CodecException(new ErrorObject("E0023", "video encoder configure fail") );
		}
		return null;	
	}
}
