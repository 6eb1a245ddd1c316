/*
 * Wraps a native AMR decoder behind the AudioDecoder interface. prepare stores encodedAudioType,
 * loads the library once and creates the decoder with no config bytes and a channel count of 1,
 * whatever channelConfig holds. decodeFrame copies each frame into a zero-based array for the
 * native call, and release frees the native handle.
 */
package com.zalmemex.tblock.poa.codec;

import com.zalmemex.tblock.android.util.Logger;
import com.zalmemex.tblock.media.core.AudioFrame;

import java.util.Map;

public class AMRDecoder extends AudioDecoder {

	static boolean libLoaded = false;

	protected native byte[] decode(byte[] input, long inputLen, long decoderPtr);

	protected native long prepareDecoder(byte[] config, long configLength, long audioSampleRate, byte audioChannel);

	protected native int releaseDecoder(long decoderPtr);

	 /**
	  * Uses the package-private AudioDecoder constructor, so no controller or downstream is set.
	  */
	 public AMRDecoder(){
		 super();
	 }

	 @Override
	 public byte[] decodeFrame(AudioFrame encodedAudioData){
		 // Takes the frame's length field from offset, so the array may extend past this frame.
		 byte[] encodedData = new byte[encodedAudioData.length];
		 System.arraycopy(encodedAudioData.data, encodedAudioData.offset, encodedData, 0, encodedAudioData.length);

		 return decode(encodedData, encodedAudioData.length, handle);
	 }

	 @Override
	 public Map prepare(Map param) {
		 handle = 0;

		 int audioSampleRate = (Integer) param.get("audioSampleRate");
		 // channelConfig is read here only for logging.
		 int channelConfig = (Integer) param.get("channelConfig");

		 encodedAudioType = (Integer)param.get("encodedAudioType");

		 if(Logger.isDebugEnabled())
			 Logger.debug(getClass().getSimpleName(), "prepare:: sampleRate : "+audioSampleRate+" : ### channelConfig : "+channelConfig);

		 if(Logger.isDebugEnabled())
			 Logger.debug(getClass().getSimpleName(), "prepare 2 : AMRDecoder.libLoaded="+libLoaded);

		 if(libLoaded == false) {
			 System.loadLibrary("amr-decoder");
			 libLoaded = true;
		 }

		 handle = prepareDecoder(null, 0, audioSampleRate, (byte)1);

		 return null;
	 }


	 @Override
	 public void release() {
	 // Only a non-zero handle is freed, and resetting it to 0 makes a second release do nothing.
	 if(handle != 0) {
		 releaseDecoder(handle);
	 }
	 handle = 0;
	 }

}
