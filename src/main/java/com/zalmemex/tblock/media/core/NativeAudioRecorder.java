/*
 * Binds to the native-audio-record library, which is loaded once when the class initializes. Each
 * byte array passed to enqueueAudio is forwarded whole to the AudioCapturer given at construction,
 * with timestamp zero.
 */
package com.zalmemex.tblock.media.core;

import com.zalmemex.tblock.android.util.Logger;

public class NativeAudioRecorder {
	
	AudioCapturer receiver;

	public NativeAudioRecorder(AudioCapturer audioCapturer) {
		this.receiver = audioCapturer;
		
	}
	 
	public native boolean createAudioRecord(int[] metrics);
    public native boolean startRecording();
    public native boolean release();
	static {
		System.loadLibrary("native-audio-record");
	}

	public void enqueueAudio( byte[] data  ){
		Logger.debug(getClass().getSimpleName() , "enqueueAudio : " + data.length);
		receiver.receive(data, 0  , data.length ,  0L, 0 , null );
	}
}
