/*
 * Plays decoded PCM audio through an Android AudioTrack in streaming mode or, in SOS mode (a
 * PlayerController whose SOS model is at least 400), feeds the samples to an AudioMixer instead.
 * prepare calls configure to derive frame and byte sizes from the parameter map, then builds
 * either the mixer or the track. receive queues incoming frames and signals the downstream
 * receivers; it releases the track while a call is active and rebuilds it afterwards from the
 * saved parameters. writeData writes PCM to the track, first mixing it with a frame that pushFrame
 * left in secondaryQueue, and hands what it wrote to the echo canceller.
 */
package com.zalmemex.tblock.media.core;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.zalmemex.tblock.android.util.Logger;
import com.zalmemex.tblock.poa.codec.FrameModes;
import com.zalmemex.tblock.poa.core.controller.Controller;
import com.zalmemex.tblock.poa.core.controller.PlayerController;
import com.zalmemex.tblock.tools.TFT;

import java.io.FileOutputStream;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

public class AudioPlayer extends AbstractPlayer {

	/**
	 * Null until prepareAudioTrack runs, and set back to null by release and by receive while a
	 * call is active.
	 */
	AudioTrack audioTrack = null;
	/**
	 * Holds one frame of bytes; its length equals audioByteSize, and prepareAudioTrack divides by
	 * it.
	 */
	byte[] audioBuffer = null;
	public int msecPerFrame = 0;

	int encodedAudioType;
	/**
	 * Counted in samples per channel, not bytes; configure replaces this default for every encoded
	 * type.
	 */
	int audioFrameSize = 1024;

	private int streamType;
	/**
	 * May be twice the configured rate when configure upsamples, and every later size calculation
	 * uses the doubled value.
	 */
	private int audioSampleRate;

	private int channelConfig;
	private int pcmBitConfig;
	private int audioTrackBufferSize;
	/**
	 * Bytes in one frame: bytes per sample times channels times audioFrameSize.
	 */
	int audioByteSize;

	private FileOutputStream fileOutput = null;

	/**
	 * Filled by pushFrame; writeData takes at most one frame per call to mix with the incoming
	 * data.
	 */
	public ReceiverQueue secondaryQueue = null;

	TFT audioProcessor = null;
	byte[] mixBuffer = null;

	/**
	 * Plane 0 carries the secondary frame and plane 1 the incoming data; the arrays are reused on
	 * every mix.
	 */
	byte[][] inputBuffers = null;
	int[] inputSizes = null;
	byte[][] outputBuffers = null;
	int[] outputSizes = null;

	AbstractReceiver trackListener = null;

	public boolean upsampled = false;

	/**
	 * Saved so receive can rebuild the track after a call ends.
	 */
	Map prepareParams = null;

	AudioMixer mixer = null;
	
	/**
	 * Selects which mute flag silences this player in SOS mode: 1 uses isMuted and 2 uses
	 * isMuteGroupChannelAudio.
	 */
	int channelGroup = 1;

	/**
	 * PCM bytes per second of playback; updateFrameDuration divides by it.
	 */
	int byteLenForPlayingOneSec = 0;
	long lastReceiveTime = 0;
	boolean paused = false;

	public AudioPlayer(Controller controller, AbstractReceiver nextReceiver) {
		super(controller);
		if (Logger.isDebugEnabled()) {
			// configure has not run yet, so the sizes logged here are still 0.
			Logger.debug(this.getClass().getSimpleName(), this.getClass()
					.getSimpleName()
					+ ":: AudioPlayer2 : bufferSize ="
					+ audioTrackBufferSize + " :byteLenForPlayingOneSec= "
					+ byteLenForPlayingOneSec);
		}
		this.controller = controller;
		this.nextReceiver = nextReceiver;
	}

	private int getBufferSize() {
		// AudioTrack.getMinBufferSize returns a negative error code for unsupported parameters,
		// and the clamp below turns that, or any small value, into 2048 bytes.
		int size = AudioTrack.getMinBufferSize(this.audioSampleRate,
				this.channelConfig, this.pcmBitConfig);

		if (size < 2048) {
			size = 2048;
		}

		if (Logger.isDebugEnabled()) {
			Logger.debug(this.getClass().getSimpleName(),
					"getBufferSize : getMinBufferSize=" + size);
		}

		if (Logger.isDebugEnabled()) {
			Logger.debug(this.getClass().getSimpleName(),
					"getBufferSize : audioByteSize=" + this.audioByteSize);
		}
		return size;
	}

	private void configure(Map audioParams) {

		// Both keys must be present as Integers; a missing key fails on unboxing with a
		// NullPointerException.
		this.audioSampleRate = (Integer) audioParams.get("audioSampleRate");
		this.channelConfig = (Integer) audioParams.get("channelConfig");

		// When the key is absent, the type from an earlier configure, or 0, is kept and falls to
		// the default branch below.
		if (audioParams.get("encodedAudioType") != null) {
			this.encodedAudioType = (Integer) audioParams
					.get("encodedAudioType");
		}
		// A new lock is created on every configure, replacing the inherited one.
		lock = new ReentrantLock();

		if (encodedAudioType == 1) {
			this.audioFrameSize = 160;
			// Type 1 at 24000 Hz or less doubles the rate, e.g. 16000 becomes 32000, and marks the
			// player as upsampled.
			if (this.audioSampleRate <= 24000) {
				this.upsampled = true;
				this.audioSampleRate = this.audioSampleRate * 2;
			}
		} else if (encodedAudioType == 3
				|| encodedAudioType == 4) {
			this.audioFrameSize = 160;
		} else if (encodedAudioType == 5) {
			// Type 5 derives the frame length from the rate through FrameModes, halved.
			this.audioFrameSize = FrameModes
					.getBytesPerFrame(this.audioSampleRate) / 2;
		} else {
			this.audioFrameSize = 160;
		}

		// A missing or non-Integer value throws inside the try and falls back to 16-bit PCM.
		try {
			this.pcmBitConfig = ((Integer) audioParams
					.get("encodingPcmBitConfig")).intValue();
		} catch (Exception ex) {
			this.pcmBitConfig = AudioFormat.ENCODING_PCM_16BIT;
		}

		int channelNum = this.channelConfig == AudioFormat.CHANNEL_IN_STEREO ? 2
				: 1;

		int byteUnit = 1;
		if (this.pcmBitConfig == AudioFormat.ENCODING_PCM_16BIT) {
			byteUnit = 2;
		}

		byteUnit = byteUnit * channelNum;

		// Example: 16-bit mono with 160 samples gives 2 * 1 * 160 = 320 bytes per frame.
		this.audioByteSize = byteUnit * this.audioFrameSize;

		this.audioBuffer = new byte[this.audioByteSize];

		this.mixBuffer = new byte[this.audioByteSize];

		for (int i = 0; i < this.audioBuffer.length; i++) {
			this.audioBuffer[i] = 0;
		}

		// Must run after the rate, channel and encoding are final, because getBufferSize reads
		// them.
		this.audioTrackBufferSize = this.getBufferSize();

		int byteNum = this.pcmBitConfig == AudioFormat.ENCODING_PCM_16BIT ? 2
				: 1;

		channelNum = this.channelConfig == AudioFormat.CHANNEL_IN_STEREO ? 2
				: 1;

		// Example: 32000 Hz mono 16-bit gives 64000 bytes per second.
		this.byteLenForPlayingOneSec = this.audioSampleRate * channelNum
				* byteNum;

		this.streamType = AudioManager.STREAM_VOICE_CALL;

		if (Logger.isDebugEnabled()) {
			Logger.debug(this.getClass().getSimpleName(),
					"prepare : audioTrackBufferSize=" + this.audioTrackBufferSize);
		}
		if (Logger.isDebugEnabled()) {
			Logger.debug(this.getClass().getSimpleName(),
					"prepare : encodingPcmBitConfig=" + this.pcmBitConfig);
		}

		if (Logger.isDebugEnabled()) {
			Logger.debug(this.getClass().getSimpleName(),
					"prepare : audioFrameSize=" + this.audioFrameSize);
		}
		if (Logger.isDebugEnabled()) {
			Logger.debug(this.getClass().getSimpleName(), "prepare : channelNum="
					+ channelNum);
		}
		if (Logger.isDebugEnabled()) {
			Logger.debug(this.getClass().getSimpleName(),
					"prepare : sampleRate=" + this.audioSampleRate);
		}
		if (Logger.isDebugEnabled()) {
			Logger.debug(this.getClass().getSimpleName(),
					"prepare : this.audioByteSize=" + this.audioByteSize);
		}

		if (Logger.isDebugEnabled()) {
			Logger.debug(this.getClass().getSimpleName(), "prepare2 : "
					+ this.controller.getAgentHeader());
		}

		// Fresh queues on every configure drop any frames left from an earlier prepare.
		this.queue = new ReceiverQueue();
		this.secondaryQueue = new ReceiverQueue();

		// Two input planes mixed into a single output plane, each sized for one frame.
		inputBuffers = new byte[2][audioByteSize];
		inputSizes = new int[2];
		outputBuffers = new byte[1][audioByteSize];
		outputSizes = new int[1];
	}

	private void onPlaybackStarted() {

	}
	
	/**
	 * Returns -2 and drops the frame when audio is disabled outside SOS, when a non-null frame has
	 * no data, or when the controller is muted; otherwise it enqueues the frame for writeData and
	 * returns 0.
	 */
	public int pushFrame(AudioFrame frame) {

		if (!this.controller.isAudioEnabled() && this.controller.getSosModel() == 0) {
			this.stopPlayback();
			return -2;
		}

		if (frame != null && frame.data == null) {
			this.stopPlayback();
			return -2;
		}

		if (this.controller.isMuted()) {
			this.stopPlayback();
			return -2;
		}

		secondaryQueue.add(frame);

		return 0;
	}
	
	/**
	 * Returns 0 even when the track is not playing, in which case the data is dropped; -2 when
	 * audio is disabled, the data is null, the controller is muted or a call is active; -1 on any
	 * exception, including a null track.
	 */
	@Override
	public int writeData(byte[] audioData, int offsetInBytes, int sizeInBytes,
			long timeStamp) {
		// Uses the same monitor that receive holds while releasing or rebuilding the track, so a
		// write never overlaps a teardown.
		synchronized (this) {
			if (!this.controller.isAudioEnabled() && this.controller.getSosModel() == 0) {
				this.stopPlayback();
				return -2;
			}

			if (audioData == null) {
				this.stopPlayback();
				return -2;
			}

			lastReceiveTime = System.currentTimeMillis();

			try {
				if (this.controller.isMuted()
						|| this.controller.getCallState() != 0) {
					this.stopPlayback();
					return -2;
				}

				if (this.audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
					// a pending secondary frame is mixed with the incoming data before playback
					AudioFrame secondaryFrame = null;
					if (this.secondaryQueue.size() > 0) {
						secondaryFrame = (AudioFrame) this.secondaryQueue.take();
					}
					// With no pending secondary frame, the else branch writes the incoming data
					// unchanged.
					if (secondaryFrame != null) {
						this.inputBuffers[0] = secondaryFrame.data;
						this.inputBuffers[1] = audioData;

						this.inputSizes[0] = secondaryFrame.length;
						this.inputSizes[1] = sizeInBytes;

						// outputSizes[0] starts at the mix buffer's capacity; the write below uses
						// whatever value it holds after transformPlanes.
						this.outputBuffers[0] = this.mixBuffer;
						this.outputSizes[0] = this.audioByteSize;

						// Fails with a NullPointerException, caught below, if stop has released
						// the processor and prepareAudioTrack has not run since.
						this.audioProcessor.transformPlanes(
								this.inputBuffers, this.inputSizes,
								this.inputBuffers.length,
								this.outputBuffers, this.outputSizes,
								this.outputBuffers.length);

						this.audioTrack.write(this.outputBuffers[0], 0,
								this.outputSizes[0]);

						// The echo canceller gets exactly the bytes that went to the track, here
						// the mixed output.
						if (this.controller.enableAudioEchoCancellation
								&& this.controller.getEchoCanceller() != null) {
							this.controller
									.getEchoCanceller()
									.pushEchoFrame(new AudioFrame(this.outputBuffers[0],
											0, this.outputSizes[0], -1, -1,
											null));
						}
					} else {
						this.audioTrack.write(audioData, offsetInBytes, sizeInBytes);

						if (this.controller.enableAudioEchoCancellation
								&& this.controller.getEchoCanceller() != null) {
							this.controller.getEchoCanceller().pushEchoFrame(
									new AudioFrame(audioData, offsetInBytes,
											sizeInBytes, -1, -1, null));
						}
					}
				}

			} catch (Exception ex) {
				// Any failure in the write path is logged and reported as -1 rather than thrown to
				// the caller.
				if (Logger.isErrorEnabled()) {
					Logger.error(this.getClass().getSimpleName(), "play error",
							ex);
				}
				return -1;
			}
		}

		return 0;

	}

	public void setTrackListener(AbstractReceiver trackListener) {
		this.trackListener = trackListener;
	}

	/**
	 * On each periodic track notification, sends the same data-less 769 signal that receive sends
	 * after queuing a frame, so the downstream receivers are polled at the track's pace.
	 */
	public AudioTrack.OnPlaybackPositionUpdateListener positionListener = new AudioTrack.OnPlaybackPositionUpdateListener() {

		@Override
		public void onMarkerReached(AudioTrack track) {

		}

		@Override
		public void onPeriodicNotification(AudioTrack track) {
			// Runs on the platform callback, so exceptions are logged here and not rethrown.
			try {
				nextReceiver.receive(null, 0, 0, 0, 769,
						null);

				if (trackListener != null) {
					trackListener.receive(null, 0, 0, 0, 769,
							null);
				}

			} catch (Exception ex) {
				if (Logger.isErrorEnabled()) {
					Logger.error("AudioPlayer",
							this.getClass().getSimpleName()
									+ " :: "
									+ "error in onPeriodicNotification : "
									+ ex.getMessage(), ex);
				}
			}
		}

	};

	/**
	 * Stores the flag in the inherited buffering field; the paused field is not touched.
	 */
	@Override
	public void setPaused(boolean b) {
		this.buffering = b;
	}
	
	public void setChannelGroup(int channelGroup) {
		this.channelGroup = channelGroup;
	}

	/**
	 * Needs configure to have run first, since the track's rate, channel, encoding and buffer size
	 * come from its fields.
	 */
	public void prepareAudioTrack(Map prepareParams) {
		Logger.debug(this.getClass().getSimpleName(), "prepareAudioPlayer");

		this.audioTrack = new AudioTrack(streamType, this.audioSampleRate,
				channelConfig, this.pcmBitConfig, this.audioTrackBufferSize,
				AudioTrack.MODE_STREAM);

		this.audioTrack
				.setPlaybackPositionUpdateListener(this.positionListener);

		// Except for announce type 1603, this raises the controller's minimum receive buffer to
		// the number of frames the track buffer holds plus one; e.g. 2048 / 320 + 1 = 7.
		if (this.controller.announceAVType != 1603) {
			if (this.controller.minAudioReceiveBufferSize < this.audioTrackBufferSize
					/ this.audioBuffer.length + 1) {
				this.controller.minAudioReceiveBufferSize = this.audioTrackBufferSize
						/ this.audioByteSize + 1;
			}
		}

		if (Logger.isDebugEnabled()) {
			Logger.debug(this.getClass().getSimpleName(), this.getClass()
					.getSimpleName()
					+ ":: prepare 3 "
					+ " : bufferSize ="
					+ this.audioTrackBufferSize
					+ " : sampleRate ="
					+ this.audioSampleRate
					+ " :byteLenForPlayingOneSec= "
					+ this.byteLenForPlayingOneSec
					+ " :  minVolume="
					+ AudioTrack.getMinVolume()
					+ " : maxVolume="
					+ AudioTrack.getMaxVolume()
					+ " : Config.minAudioReceiveBufferSize="
					+ this.controller.minAudioReceiveBufferSize);
		}

		if (Logger.isDebugEnabled()) {
			Logger.debug(this.getClass().getSimpleName(), this.getClass()
					.getSimpleName()
					+ ":: prepare 4 "
					+ " : audioFrameSize="
					+ this.audioFrameSize
					+ " : audioByteSize="
					+ this.audioByteSize);
		}

		// Replaces any earlier mixing processor with a new one in mixer mode, prepared from the
		// same parameters.
		if (audioProcessor != null) {
			audioProcessor.release();
		}
		audioProcessor = new TFT(TFT.MODE_MIXER);
		audioProcessor.prepare(prepareParams);
	}

	public void setUpsampled(boolean upsampled) {
		this.upsampled = upsampled;
	}

	/**
	 * Clears paused and starts the track; any failure, such as a null track, is ignored.
	 */
	@Override
	public void prepareDecoder() {
		if (Logger.isDebugEnabled()) {
			Logger.debug("AudioPlayer", "resume : buffering=" + buffering);
		}
		this.paused = false;

		try {
			this.audioTrack.play();
			this.onPlaybackStarted();
		} catch (Exception ignore) {

		}

	}

	@Override
	public void stopPlayback() {
	}

	/**
	 * Sets paused and pauses the track without flushing it; failures are ignored.
	 */
	@Override
	public void releaseResources() {

		if (Logger.isDebugEnabled()) {
			Logger.debug("AudioPlayer", "pause :buffering=" + buffering);
		}
		this.paused = true;

		try {
			this.audioTrack.pause();
		} catch (Exception ignore) {

		}
	}

	public byte[] getAudioBuffer() {
		return this.audioBuffer;
	}

	/**
	 * True only for a PlayerController whose SOS model is 400 or higher.
	 */
	public boolean isSosMode() {
		return this.controller instanceof PlayerController
				&& this.controller.getSosModel() >= 400;
	}

	public int getAudioByteSize() {
		return this.audioByteSize;
	}

	/**
	 * Reports 8 only for 8-bit PCM and 16 for every other encoding.
	 */
	public int getBitsPerSample() {
		return this.pcmBitConfig == AudioFormat.ENCODING_PCM_8BIT ? 8 : 16;
	}

	/**
	 * The mixer exists only after prepare in SOS mode and before stop.
	 */
	public int getMixerValue() {
		return this.mixer.pendingCount();
	}

	public int getChannelCount() {
		return this.channelConfig == AudioFormat.CHANNEL_IN_STEREO ? 2 : 1;
	}

	public boolean isUpsampled() {
		return this.upsampled;
	}

	public int getAudioFrameSize() {
		return this.audioFrameSize;
	}

	/**
	 * Returns false only for type 1 with an empty queue; types other than 1, 3, 4 and 5 leave
	 * msecPerFrame unchanged but still return true.
	 */
	public boolean updateFrameDuration() {
		if (Logger.isDebugEnabled()) {
			Logger.debug(this.getClass().getSimpleName(),
					this.getClass().getSimpleName()
							+ "queue waiting begin : setMSecForPlayingOneFrame");
		}
		if (encodedAudioType == 1) {
			AudioFrame af = (AudioFrame) queue.peek();
			if (af == null) {
				return false;
			}
			// Derived from the length of the head frame, e.g. 640 bytes at 32000 bytes per second
			// gives 20 ms; integer division truncates.
			msecPerFrame = af.length * 1000 / this.byteLenForPlayingOneSec;
		} else if (encodedAudioType == 3
				|| encodedAudioType == 4 || encodedAudioType == 5) {
			msecPerFrame = 20;
		}
		if (Logger.isDebugEnabled()) {
			Logger.debug(this.getClass().getSimpleName(), this.getClass()
					.getSimpleName()
					+ "setMSecForPlayingOneFrame :: mSecForPlayingOneFrame="
					+ msecPerFrame);
		}
		return true;
	}

	public int getSampleRate() {
		return this.audioSampleRate;
	}

	public int getAudioTrackBufferSize() {
		return audioTrackBufferSize;
	}

	/**
	 * Always returns null.
	 */
	@Override
	public Map prepare(Map params) {
		
		if (Logger.isDebugEnabled()) {
			Logger.debug(this.getClass().getSimpleName(), "[AudioPlayer] prepare param=" + params);
		}
		
		configure(params);
		// In SOS mode no track is built and prepareParams is not saved; the mixer handles output
		// instead.
		if (isSosMode()) {
			this.mixer = new AudioMixer(this.controller, params);
		} else {
			// While a call is active, the track is only built later in receive, from the saved
			// parameters.
			if (this.controller.getCallState() == 0) {
				prepareAudioTrack(params);
			}
			this.prepareParams = params;
		}
		return null;
	}

	/**
	 * The track is rebuilt or released here depending on call state; frames arriving during a call
	 * are dropped.
	 */
	@Override
	public void receive(byte[] data, int offset, int length, long timeStamp,
			int bufferType, Object dataPath) {
		if (!isSosMode()) {

			// Flush, stop and release, in that order, discard pending audio before the track is
			// freed; the field is nulled so the else branch knows to rebuild.
			if (this.controller.getCallState() != 0) {
				synchronized (this) {
					if (audioTrack != null) {
						audioTrack.flush();
						audioTrack.stop();
						audioTrack.release();
						audioTrack = null;
					}
				}
			} else {
				// Rebuilding also calls start so the new track is playing before writeData checks
				// its play state.
				synchronized (this) {
					if (audioTrack == null) {
						prepareAudioTrack(prepareParams);
						this.start();
					}
				}

				// Frames go to the queue only below SOS model 400; the 769 signal with no data
				// prompts downstream to consume them.
				if (this.controller.getSosModel() < 400) {
					queue.add(new AudioFrame(data, offset, length, bufferType,
							timeStamp, null));

					this.nextReceiver.receive(null, 0, 0, 0,
							769, null);

					if (trackListener != null) {
						trackListener.receive(null, 0, 0, 0,
								769, null);
					}
				} else {
					if (this.controller instanceof PlayerController) {
						if (this.controller.getOnTrackDataRenderedListener() != null) {
							this.controller
									.getOnTrackDataRenderedListener()
									.onTrackDataRendered(1, 0, data, offset,
											length, timeStamp, this.channelGroup);
						}
					}
				}
			}
		} else {
			// In SOS mode, samples are counted as rendered without mixing when both mute flags are
			// set, when a call is active, or when this player's channel group is muted; only
			// unmuted samples reach the mixer.
			if ((this.controller.isMuted() && this.controller
					.isMuteGroupChannelAudio())
					|| this.controller.getCallState() != 0) {
				if (this.controller instanceof PlayerController) {
					if (this.controller.getOnTrackDataRenderedListener() != null) {
						this.controller.getOnTrackDataRenderedListener()
								.onTrackDataRendered(1, 0, data, offset,
										length, timeStamp, this.channelGroup);
					}
				}
			}
			else if(this.channelGroup == 1  && this.controller.isMuted()) {
				if (this.controller instanceof PlayerController) {
					if (this.controller.getOnTrackDataRenderedListener() != null) {
						this.controller.getOnTrackDataRenderedListener()
								.onTrackDataRendered(1, 0, data, offset,
										length, timeStamp, this.channelGroup);
					}
				}
			}
			else if(this.channelGroup == 2  && this.controller.isMuteGroupChannelAudio()) {
				if (this.controller instanceof PlayerController) {
					if (this.controller.getOnTrackDataRenderedListener() != null) {
						this.controller.getOnTrackDataRenderedListener()
								.onTrackDataRendered(1, 0, data, offset,
										length, timeStamp, this.channelGroup);
					}
				}
			}
			else {
				// The mixer receives the samples before the rendered callback fires.
				mixer.addSamples(data, offset, length);
				if (this.controller instanceof PlayerController) {
					if (this.controller.getOnTrackDataRenderedListener() != null) {
						this.controller.getOnTrackDataRenderedListener()
								.onTrackDataRendered(1, 0, data, offset,
										length, timeStamp, this.channelGroup);
					}
				}
			}
		}
	}

	/**
	 * Frees only the track; the mixer and processor are released by stop.
	 */
	@Override
	public void release() {
		
		if (Logger.isDebugEnabled()) {
			Logger.debug(this.getClass().getSimpleName(), this.getClass()
					.getSimpleName()
					+ ":: release");
		}

		if (this.audioTrack != null) {
			this.audioTrack.release();
			this.audioTrack = null;
		}
	}

	/**
	 * Sets buffering and plays the track when it exists.
	 */
	@Override
	public void start() {		
		
		if (Logger.isDebugEnabled()) {
			Logger.debug(this.getClass().getSimpleName(), this.getClass()
					.getSimpleName()
					+ ":: start");
		}

		buffering = true;

		if (this.audioTrack != null) {
			this.audioTrack.play();
		}

		this.onPlaybackStarted();
	}

	/**
	 * Leaves the track built but stopped, so start can play it again; the mixer and processor are
	 * gone afterwards and need prepare or prepareAudioTrack before they are used again.
	 */
	@Override
	public void stop() {
		
		if (Logger.isDebugEnabled()) {
			Logger.debug(this.getClass().getSimpleName(),
					"[AudioPlayer] stop start");
		}

		playbackPosition = 0;

		if (queue != null) {
			queue.clear();
		}

		if (secondaryQueue != null) {
			secondaryQueue.clear();
		}

		// Flush before stop discards queued audio instead of letting it drain.
		if (this.audioTrack != null) {
			this.audioTrack.flush();
			this.audioTrack.stop();
		}

		if (this.audioProcessor != null) {
			this.audioProcessor.release();
			this.audioProcessor = null;
		}

		this.trackListener = null;
		this.upsampled = false;

		if (this.mixer != null) {
			this.mixer.release();
			this.mixer = null;
		}

		if (Logger.isDebugEnabled()) {
			Logger.debug(this.getClass().getSimpleName(), this.getClass()
					.getSimpleName()
					+ ":: stop end");
		}

	}
}
