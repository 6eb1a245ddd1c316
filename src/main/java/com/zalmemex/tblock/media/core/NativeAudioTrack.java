/*
 * Wraps a native audio output library. The static block loads the library when the class is first
 * used, and the native methods create, control, feed and release the track. onPeriodicNotification
 * logs each call and forwards it to the listener, if one is set.
 */
package com.zalmemex.tblock.media.core;

import com.zalmemex.tblock.android.util.Logger;

public class NativeAudioTrack {
	public interface PeriodicListener {
		public void onPeriodicNotification();
	}

	/**
	 * Replaced by setListener. While it is null, notifications are only logged.
	 */
	PeriodicListener listener = null;

	static {
		System.loadLibrary("native-audio-track");
	}

	public NativeAudioTrack() {
	}

	public native void createAudioTrack(int[] param);

	public native void play();

	public native void pause();

	public native void stop();

	public native void write(byte[] data, int len);

	public native void release();

	public void onPeriodicNotification() {
		Logger.debug("native-audio-track", "onPeriodicNotification");
		if (listener != null) {
			listener.onPeriodicNotification();
		}
	}

	public void setListener(PeriodicListener listener) {
		this.listener = listener;
	}
}
