/*
 * Buffers captured PCM frames and encodes them on a worker thread through a codec subclass picked
 * in prepare, then passes each encoded chunk down the receiver chain. receive only queues frames,
 * and when the queue is full it drops the oldest. run takes each frame and checks it against the
 * VAD. It then applies echo cancellation, gain or muting and calls innerEncoder.encodeChunk.
 * prepare must come before start, because it builds the queue, the VAD, silentFrame and
 * innerEncoder that run uses. When announceAVType is 1600 and this is not an inner encoder,
 * prepare, start, stop and release also drive nextReceiver.
 */
package com.zalmemex.tblock.poa.codec;

import com.zalmemex.tblock.android.common.ErrorObject;
import com.zalmemex.tblock.android.util.Logger;
import com.zalmemex.tblock.media.core.AbstractReceiver;
import com.zalmemex.tblock.media.core.Amp;
import com.zalmemex.tblock.media.core.AudioFrame;
import com.zalmemex.tblock.media.core.Config;
import com.zalmemex.tblock.media.core.ReceiverQueue;
import com.zalmemex.tblock.media.core.Statistics;
import com.zalmemex.tblock.media.core.VadFilter;
import com.zalmemex.tblock.poa.core.controller.Controller;
import com.zalmemex.tblock.poa.exception.CodecException;
import com.zalmemex.tblock.tools.TFT;

import java.util.Map;

public class AudioEncoder extends AbstractReceiver implements Runnable {
	/**
	 * Codec subclass instance made by prepare; run hands it every frame, and its config sets the
	 * silentFrame size.
	 */
	private AudioEncoder innerEncoder;

	protected long encoderPtr; // for native pointer address
	protected EncoderConfig config;

	/**
	 * When false, run sends receiver start and stop notices, and with announceAVType 1600 the
	 * lifecycle calls are also passed to nextReceiver.
	 */
	boolean inner = false;

	/**
	 * Two bytes sent with header flag 779 in place of a frame the VAD rejects.
	 */
	byte[] errorPayload = new byte[2];
	protected Thread worker = null;

	private int pendingCount = 0;

	int readPosition = 0;
	int writePosition = 0;
	byte[] scratchBuffer = new byte[4096];

	// source of zero bytes used to blank captured audio when muted
	byte[] mutedFrame = null;

	/**
	 * Created in prepare and passed to VadFilter.passesVad for each frame.
	 */
	private TFT vad;
	private byte[] silentFrame;
	private Amp amplifier;

	/**
	 * The codec subclasses call this constructor implicitly and set only inner, so they never go
	 * through the controller-taking constructor.
	 */
	AudioEncoder() {
	}

	public AudioEncoder(AbstractReceiver r, Controller controller, boolean inner) {
		super(controller);
		this.nextReceiver = r;
		this.inner = inner;

		if (Logger.isDebugEnabled()) {
			Logger.debug(getClass().getSimpleName(), getClass().getSimpleName() + ":: Constructor : " + inner);
		}
	}

	/**
	 * echo cancellation may return a new array, while applyGain's result is unused and it acts on
	 * the array it is given. With audio disabled, the shared silentFrame is returned instead.
	 */
	private byte[] applyAudioProcessing(byte[] data) {
		if (controller.isAudioEnabled()) {
			if (controller.enableAudioEchoCancellation && controller.getEchoCanceller() != null) {
				data = controller.getEchoCanceller().cancelEcho(data);
			}

			if (controller.getAmplifyingRate() > 0) {
				amplifier.applyGain(data, controller.getAmplifyingRate());
			}
		} else {
			data = silentFrame;
		}
		return data;
	}

	@Override
	public Map prepare(Map param) {
		if (Logger.isDebugEnabled()) {
			Logger.debug(getClass().getSimpleName(), getClass().getSimpleName() + ":: prepare : param=" + param);
		}

		// Any other type throws CodecException E0030 before the VAD, queue or buffers are created.
		if (controller.audioEncodingType == 2) {// cf_mp3
			innerEncoder = new CFMP3Enc(inner);
		} else if (controller.audioEncodingType == 1) {// aac
			innerEncoder = new AACEncoder(inner);
		} else if (controller.audioEncodingType == 4) {// ilbc
			innerEncoder = new ILBCEncoder(inner);
		} else if (controller.audioEncodingType == 5) {// speex
			innerEncoder = new SpeexEncoder(inner);
		} else if (controller.audioEncodingType == 3) {// amr
			innerEncoder = new AMREncoder(inner);
		} else if (controller.audioEncodingType == 6) {// g711
			innerEncoder = new CMG711Encoder(inner);
		} else {
			throw new CodecException(new ErrorObject("E0030", "Not Supported Codec"));
		}
		// The inner encoder fills in the param map, for example inputSamples, and that map is
		// returned and passed downstream.
		Map retParam = innerEncoder.prepare(param);

		if (Logger.isDebugEnabled()) {
			Logger.debug(getClass().getSimpleName(), getClass().getSimpleName() + " : prepare : initialize vad");
		}

		vad = new TFT(TFT.MODE_VAD);
		vad.prepare(null);

		// amplifier exists only if the rate is positive at this point.
		if (controller.announceAVType == 1600 && !inner) {
			nextReceiver.prepare(retParam);
		}
		if (controller.getAmplifyingRate() > 0) {
			if (Logger.isDebugEnabled()) {
				Logger.debug(getClass().getSimpleName(), getClass().getSimpleName() + " : prepare : initialize amp");
			}

			amplifier = new Amp();
			amplifier.load();
		}
		// silentFrame is sized from the inner encoder's config, so the inner prepare must have set
		// that config; the value is used as a byte count.
		silentFrame = new byte[(int) innerEncoder.config.inputSamples];

		errorPayload[0] = 0;
		errorPayload[1] = 0;

		// run copies processedData.length bytes from this buffer, so muting only works for frames
		// of at most 2048 bytes.
		mutedFrame = new byte[2048];
		for (int i = 0; i < mutedFrame.length; i++) {
			mutedFrame[i] = 0;
		}

		// receive and run both use this queue, which is why prepare must be called before either
		// of them.
		queue = new ReceiverQueue();

		return retParam;
	}

	/**
	 * Subclasses override this. A null result means the frame produced no output, and run then
	 * forwards nothing.
	 */
	public EncodedChunk encodeChunk(byte[] data) {
		return null;
	}

	/**
	 * For example, with a limit of 3 and 3 frames queued, one frame is polled before the add, so
	 * the size stays at 3. Statistic 1254 records the size after the add.
	 */
	@Override
	public void receive(byte[] data, int offset, int length, long timestamp,
			int headerflag, Object addition) {
		// drop the oldest frame when the send buffer is full
		if (queue.size() >= Config.maxAudioSendBufferSize) {
			queue.poll();
		}
		
		AudioFrame f = new AudioFrame(data, offset, length, headerflag,
				timestamp, addition);
		queue.add(f);
		
		if (Statistics.enabled) {
			statistics.updateStatistics(1254, queue.size());
		}
	}

	/**
	 * The null checks let release be called before prepare or after a failed prepare.
	 */
	@Override
	public void release() {
		if (Logger.isDebugEnabled()) {
			Logger.debug(getClass().getSimpleName(), getClass().getSimpleName()
					+ ":: release : " + inner + " controller : " + controller
					+ " receiver : " + nextReceiver);
		}

		if (controller != null) {
			if (controller.announceAVType == 1600 && !inner && nextReceiver != null) {
				nextReceiver.release();
			}
		}

		if (vad != null) {
			vad.release();
		}
		if (innerEncoder != null) {
			innerEncoder.release();
		}
	}

	/**
	 * length is the number of valid bytes in data and may be smaller than data.length.
	 */
	public class EncodedChunk {
		public byte[] data;
		public int length;
	}

	/**
	 * The loop ends when the thread is interrupted or when take returns null. If audio is disabled
	 * and this is an announcer with type 1600, the frame is still handled, and
	 * applyAudioProcessing swaps in silentFrame.
	 */
	@Override
	public void run() {
		if (Logger.isDebugEnabled()) {
			Logger.debug(getClass().getSimpleName(), getClass().getSimpleName() + ":: run ");
		}

		if (!inner) {
			notifyReceiverStarted(this.getClass().getName());
		}
		try {
			while (!Thread.currentThread().isInterrupted()) {
				AudioFrame f = queue.take();
				if (f == null) {
					Thread.currentThread().interrupt();
				} else if (!controller.isAudioEnabled() && !(controller.isAnnouncer() && controller.announceAVType == 1600)) {
					continue;
				} else {
					long st = System.currentTimeMillis();
					if (VadFilter.passesVad(f.data, controller, vad)) {
						byte[] processedData = applyAudioProcessing(f.data);

						if (controller.isMuteCapturedAudio()) {
							// Muting overwrites the processed bytes, which may be the frame's own
							// array, so a muted frame is still encoded and forwarded with its
							// timestamp.
							System.arraycopy(mutedFrame, 0, processedData, 0, processedData.length);
						}
						
						EncodedChunk enc = innerEncoder.encodeChunk(processedData);

						if (enc != null) {
							int offset = 0;
							int size = enc.length;
							if (nextReceiver != null) {
								nextReceiver.receive(enc.data, offset, size, f.timeStamp, f.dataType, f.extra);
							}

							if (controller.getOnCaptureDataEncodedListener() != null) {
								controller.getOnCaptureDataEncodedListener().onCaptureDataEncoded(1, enc.data, offset, size, f.timeStamp);
							}
						}
						if (Statistics.enabled) {
							long et = System.currentTimeMillis();
							// The time is measured from before the VAD check, so it covers VAD,
							// processing, encoding and forwarding.
							statistics.updateStatistics(1252, (int) (et - st));
						}
					} else {// rejected by VAD: forward a short empty payload instead
						if (nextReceiver != null) {
							nextReceiver.receive(errorPayload, 0, errorPayload.length, f.timeStamp, 779, f.extra);
						}
					}
				}
			}
		} catch (Exception e) {
			if (Logger.isErrorEnabled()) {
				Logger.error(getClass().getSimpleName(), getClass().getSimpleName() + ":: interrupted??? :" + e.getMessage(), e);
			}

			// An InterruptedException from take is the normal end caused by stop; only other
			// exceptions go to onError, and a failure inside onError is just logged.
			if (!(e instanceof InterruptedException)) {
				try {
					if (controller != null) {
						controller.onError(new CodecException(new ErrorObject("E0023", "Audio Encoder thread died"), e));
					}
				} catch (Exception e1) {
					if (Logger.isErrorEnabled()) {
						Logger.error(getClass().getSimpleName(),
								Thread.currentThread().getName() + " : "
										+ getClass().getSimpleName() + ":: "
										+ e1.getMessage(), e1);
					}
				}
			}
		}

		// This is reached after an error as well, so the stop notice is always sent.
		if (!inner) {
			notifyReceiverStopped(this.getClass().getName());
		}

		if (Logger.isDebugEnabled()) {
			Logger.debug(getClass().getSimpleName(), getClass().getSimpleName() + ":: run end");
		}
	}

	@Override
	public void start() {
		if (Logger.isDebugEnabled()) {
			Logger.debug(getClass().getSimpleName(),
					getClass().getSimpleName() + ":: start begin" + " receiver : " + nextReceiver);
		}

		// The downstream receiver is started before the worker, so it is running when the first
		// encoded chunk arrives.
		if (controller.announceAVType == 1600 && !inner) {
			nextReceiver.start();
		}
		worker = new Thread(this, getClass().getSimpleName() + "_Thread");
		worker.start();

		if (Logger.isDebugEnabled()) {
			Logger.debug(getClass().getSimpleName(), getClass().getSimpleName() + ":: start end");
		}
	}

	@Override
	public void stop() {

		// interrupt wakes a blocked take, and join waits for run to finish. worker is set back to
		// null so that start can create a new thread.
		if (worker != null && (worker.isAlive())) {
			worker.interrupt();
			try {
				worker.join();
			} catch (InterruptedException e) {
				if (Logger.isWarnEnabled()) {
					e.printStackTrace();
				}
			}
			worker = null;
		}

		// The downstream receiver is stopped only after the worker has ended.
		if (controller.announceAVType == 1600 && !inner) {
			nextReceiver.stop();
		}
	}

}
