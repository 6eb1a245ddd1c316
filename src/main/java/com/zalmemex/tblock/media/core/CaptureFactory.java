package com.zalmemex.tblock.media.core;

import android.media.AudioFormat;

import com.zalmemex.tblock.poa.codec.AudioEncoder;
import com.zalmemex.tblock.poa.core.controller.Controller;
import com.zalmemex.tblock.poa.exception.PoaException;

import java.util.Map;

public class CaptureFactory {

	/**
	 * Builds and prepares the capture chain for Config.audioCaptureMode. Both paths capture mono
	 * at the controller's sample rate.
	 */
	public static AbstractReceiver createCapturer(AbstractReceiver next, Controller controller, boolean callThread, Map param)
	{
		AbstractReceiver d = null;
		
		// Audio Capture Mode   media recorder mode or audio record  mode
		 if(Config.audioCaptureMode == 1400)
		 {		 
			param.put("audioSampleRate", controller.getAudioCaptrueSampleRate()); 
			param.put("channelConfig", AudioFormat.CHANNEL_IN_MONO);
			
		   d = new ProxyMediaRecorder(next, controller, callThread);

		   param.put("recordMode", 1600);
		 }
		 else
		 {
			 // sampleRate, channelConfig setting audioReocd
			param.put("audioSampleRate", controller.getAudioCaptrueSampleRate()); 
			param.put("channelConfig", AudioFormat.CHANNEL_IN_MONO);	
			
			AudioEncoder encoder = new AudioEncoder(next, controller, callThread);
		    d = new AudioCapturer(encoder, controller);
		 }
		 
		// prepare - encoder
		try
		{
			d.prepare(param);
		}
		catch (PoaException e)
		{
			// Any prepare failure (E0040 when AudioRecord init fails, or a codec or recorder setup
			// error) tears the capturer down, reports through controller.onError() and returns null.
			d.stop();
			d.release();
			controller.onError(e);
			d = null;
		}
		
		return d;
	}
	
}
