/*
 * Applies acoustic echo cancellation to captured audio through a native library, using played-back
 * audio as the echo reference. The prepare method must run first: it loads the library, opens a
 * native handle sized from the configuration and creates the queue that pushEchoFrame fills with
 * reference frames. Each cancelEcho call then takes one queued reference frame and sends it, with
 * the captured buffer, to the native cancel2 call. Where no handle or reference frame is
 * available, the input comes back unchanged. The release method frees the handle, after which
 * input passes through again.
 */
package com.zalmemex.tblock.media.core;

import android.media.AudioFormat;

import com.zalmemex.tblock.android.util.Logger;
import com.zalmemex.tblock.poa.core.controller.Controller;

import java.io.FileOutputStream;
import java.util.Map;

/**
 * Native-backed receiver; handle holds the native canceller state, and zero means none is open.
 */
public class EchoCanceller extends AbstractReceiver{
	private boolean libraryLoaded = false;
	protected long handle = 0;
	private ReceiverQueue echoReference;
	private int bufferOffset = 0;
	private int echoTailMs = 100;
	private int frameCounter = 0;
	byte[] frameBuffer = new byte[320];
	FileOutputStream micDumpStream = null;
	FileOutputStream refDumpStream = null;
	FileOutputStream outDumpStream = null;
	
	public EchoCanceller(){
		if (Logger.isDebugEnabled()) {
            Logger.debug(
                    getClass().getSimpleName(),
                    new StringBuilder().append(getClass().getSimpleName())
                    .append("::EchoCanceller").toString());
        }
	}
	
	public EchoCanceller (AbstractReceiver nextReceiver, Controller controller) 
	{
		super(controller);
		this.nextReceiver = nextReceiver;
		if (Logger.isDebugEnabled()) {
            Logger.debug(
                    getClass().getSimpleName(),
                    new StringBuilder().append(getClass().getSimpleName())
                    .append("::EchoCanceller").toString());
        }
	}	
	
	private AudioFrame fetchEchoFrame () {
		AudioFrame frame = echoReference.poll();
		return frame;
	}
	
	// Intentionally empty.
	private void logFrame (byte[] in, byte[] out, byte[] echo) {
	}
	
	public byte[] cancelEcho(final byte[] in) {
		if (echoReference == null) {
			logFrame (in, null, null); 
			return in;
		}
		// frameCounter is only incremented once the earlier checks pass, and its old value is
		// compared before the increment; with a skip count of 2, counters 0, 1 and 2 pass the
		// input through and the fourth frame is the first cancelled.
		if (controller.isEchoCancelling() == false || handle == 0 || DeviceCharacteristicHandler.getSkipCountForAEC() >= frameCounter++) {
			logFrame ( in, null, null);
			return in;
		}
		AudioFrame frame = fetchEchoFrame ();
		if (frame == null) { 
			logFrame ( in, null, null);
			return in;
		}
		// Exactly one reference frame is used per captured buffer, so capture and playback frames
		// stay paired in arrival order.
		byte[] out = cancel2 (in ,frame.data, handle);
		logFrame (in, out, frame.data);
		return out;
	}
	
	public void pushEchoFrame (final AudioFrame frame) {
		if (echoReference == null || controller.isEchoCancelling() == false) {
			return;
		}
		echoReference.add (frame);
	}
	
	/**
	 * Capture-side hook of the PCM dumps (micDumpStream), which Config.supportCapturingPcmCapture
	 * keeps off; cancelling itself runs in AudioEncoder through cancelEcho.
	 */
	public void addCapturedFrame (final AudioFrame frame) {
	}
	
	protected native byte[] cancel (byte[] framebuffer, long handle);
	protected native byte[] cancel2 (byte[] inputBuffer, byte[] playloopBuffer, long handle); 
	/**
	 * Needs prepare to have run first, since echoReference is only created there; zeroing the
	 * counter makes the skip count apply again.
	 */
	public void resetEchoState () {
		echoReference.clear ();
		frameCounter = 0;
	}
	protected native long prepare (int bufferSize, int echoTailSize, int sampleRate);
	@Override
	public Map prepare (final Map configuration) {
		Map<String, Object> result = null;
		if (Logger.isDebugEnabled())
			Logger.debug(this.getClass().getSimpleName(), 
					getClass().getSimpleName() + "::prepare : " + configuration);
		if (libraryLoaded == false) {
			// The flag keeps the library from being loaded again on later prepare calls of this
			// instance.
			System.loadLibrary("echoCanceller");
			libraryLoaded = true;
		}
		// The key must hold an Integer; if it is absent, unboxing null throws a
		// NullPointerException.
		int bufferSize = (Integer)configuration.get("captureBufferSizeRequiredByEncoder");
		int channels = controller.getAudioCaptureChannelConfig();
		// Stereo capture halves the size, so 1280 configured bytes become 640, and prepare
		// receives 320 samples.
		if (channels == AudioFormat.CHANNEL_IN_STEREO){
			bufferSize = bufferSize/2;
		}
		// bufferSize is in bytes; the native side takes 16-bit samples
		if (handle != 0 ) {
			// Frees any earlier native state before a new handle replaces it.
			release (handle);
		}
		handle = prepare (bufferSize/2, 1000, controller.getAudioCaptrueSampleRate()); 
		
		// A fresh queue drops reference frames left over from an earlier session.
		echoReference = new ReceiverQueue ();
		if (Logger.isDebugEnabled()) {
			Logger.debug(this.getClass().getSimpleName(), "prepared : " + handle);
		}
		frameCounter = 0;
		return result;
	}
	@Override
	public void receive(final byte[] buffer, final int offset, final int length, final long timestamp, final int marker, final Object info) {
		// The cancelled buffer is discarded here; only cancelEcho's return value carries the
		// result.
		cancelEcho (buffer);
	}
	protected native int release (long handle);
	@Override
	public void release () {
		if (Logger.isDebugEnabled())
			Logger.debug(this.getClass().getSimpleName(), 
					"release :" + handle);
		if (handle != 0 ) {
			release (handle);
		}
		// Zeroing the handle makes cancelEcho pass input through and keeps a second release from
		// freeing it again.
		handle = 0;
	}
	protected native int setEchoFrame (final byte[] buffer, long handle);
	@Override
	public void start() {
		if (Logger.isDebugEnabled())
			Logger.debug (this.getClass().getSimpleName(), ":: start");
	}
	@Override
	public void stop() {
		if (Logger.isDebugEnabled())
			Logger.debug(this.getClass().getSimpleName(), 
					getClass().getSimpleName() + ":: stop");
	}

}
