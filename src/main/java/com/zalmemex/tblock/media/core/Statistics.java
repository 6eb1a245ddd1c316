/*
 * Collects per-second media pipeline counters in one shared instance and reports them to an
 * Android Handler. Pipeline code calls updateStatistics with an event code to count decodes,
 * encodes, receipts, plays, captures and sends. initialize must supply the handler and controller
 * before startStatistics, which clears everything and starts a timer. Each second the timer thread
 * posts four Bundles (what 1291 to 1294) and zeroes the counters, and the audio reports also feed
 * download and upload latency rates, scaled 0 to 10000, to the controller. stopStatistics cancels
 * the timer and posts what 1290, the same message sent at start and by resetAllStatistics.
 */
package com.zalmemex.tblock.media.core;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.zalmemex.tblock.android.util.Logger;
import com.zalmemex.tblock.poa.core.controller.Controller;
import com.zalmemex.tblock.poa.core.controller.PlayerController;

import java.io.FileOutputStream;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ArrayBlockingQueue;

public class Statistics {

	private static Statistics instance = new Statistics();
	public static boolean enabled = true;

	private Statistics() {

	}

	public static Statistics getInstance() {
		return instance;
	}

	private Controller controller;

	private FileOutputStream logStream = null;
	private Handler handler = null;

	private int audioDecodeCount = 0;
	private int videoDecodeCount = 0;
	private int audioDecodeTime = 0;
	private int videoDecodeTime = 0;

	private int audioDecoderBufferCount = 0;
	private int videoDecoderBufferCount = 0;

	private int audioReceivedCount = 0;
	private int videoReceivedCount = 0;
	private int videoPlayedCount = 0;
	private int audioPlayedCount = 0;
	private int audioDummyPlayedCount = 0;
	private int audioDummyDuration = 0;

	private long lastAudioTimestamp = 0;
	private long firstAudioTimestamp = 0;

	private int audioEncodeCount = 0;
	private int videoEncodeCount = 0;
	private int audioEncodeTime = 0;
	private int videoEncodeTime = 0;

	private int audioEncoderBufferCount = 0;
	private int videoEncoderBufferCount = 0;

	private int audioSentCount = 0;
	private int videoSentCount = 0;
	private int videoCapturedCount = 0;
	private int audioCapturedCount = 0;


	/**
	 * Upper end of the latency scale: both rates are reported as parts of 10000, so 2000 means one
	 * fifth.
	 */
	private static int maxLatencyRate = 10000;

	/**
	 * Sliding windows of at most five one-second samples. Each update polls the oldest sample
	 * before adding once five are held, so add never hits the full-queue exception of
	 * ArrayBlockingQueue.
	 */
	ArrayBlockingQueue downloadLatencySamples;
	ArrayBlockingQueue uploadLatencySamples;
	private boolean downloadLatencyEnabled = false;
	private boolean uploadLatencyEnabled = false;
	private int downloadSampleCount = 0;
	private int uploadSampleCount = 0;
	final int queueCapacity = 5;

	/**
	 * Time in milliseconds from a sent audio frame to the receipt of a frame with the same
	 * timestamp; latencyStartTime is 0 while no measurement is pending.
	 */
	private long audioDelay = 0;
	private long latencyStartTime = 0;

	Timer timer = null;

	/**
	 * Runs on the timer thread while holding the instance lock, so updateStatistics cannot change
	 * a counter between the snapshot and the reset below.
	 */
	private synchronized void sendAudioStatistics() {
		Message msg = Message.obtain();
		msg.what = 1291;
		Bundle bundle = new Bundle();
		bundle.putInt("countOfAudioDecoding", audioDecodeCount);
		// Reports the mean time per decode with integer division, e.g. 3 decodes totaling 50 gives
		// 16, and reports 0 when nothing was decoded to avoid dividing by zero.
		if (audioDecodeCount > 0) {
			bundle.putInt("processTimeOfAudioDecoding", audioDecodeTime
					/ audioDecodeCount);
		} else {
			bundle.putInt("processTimeOfAudioDecoding", 0);
		}
		// Buffer counts are the last value reported, not a sum, and drop to 0 below if no new
		// value arrives within the next second.
		bundle.putInt("countOfAudioDecoderBuffer", audioDecoderBufferCount);
		bundle.putInt("countOfAudioReceived", audioReceivedCount);
		bundle.putInt("countOfAudioPlayed", audioPlayedCount);
		bundle.putInt("countOfAudioDummyPlayed", audioDummyPlayedCount);
		bundle.putLong("audioDelay", audioDelay);
		msg.setData(bundle);

		handler.sendMessage(msg);
		// Must run before the reset below, since the download rate reads this second's
		// audioPlayedCount; the upload rate likewise reads audioSentCount before it is zeroed.
		updateDownloadLatencyRate();

		// reset counts
		audioDecodeCount = 0;
		audioDecoderBufferCount = 0;
		audioReceivedCount = 0;
		audioDecodeTime = 0;
		audioPlayedCount = 0;
		audioDummyPlayedCount = 0;
	}

	private synchronized void sendVideoStatistics() {
		Message msg = Message.obtain();
		msg.what = 1292;
		Bundle bundle = new Bundle();
		bundle.putInt("countOfVideoDecoding", videoDecodeCount);
		if (videoDecodeCount > 0) {
			bundle.putInt("processTimeOfVideoDecoding", videoDecodeTime
					/ videoDecodeCount);
		} else {
			bundle.putInt("processTimeOfVideoDecoding", 0);
		}
		bundle.putInt("countOfVideoDecoderBuffer", videoDecoderBufferCount);
		bundle.putInt("countOfVideoPlayed", videoPlayedCount);
		bundle.putInt("countOfVideoReceived", videoReceivedCount);
		msg.setData(bundle);

		handler.sendMessage(msg);

		// reset counts
		videoDecodeCount = 0;
		videoDecoderBufferCount = 0;
		videoReceivedCount = 0;
		videoDecodeTime = 0;
		videoPlayedCount = 0;
	}

	private synchronized void sendAudioEncodingStatistics() {
		Message msg = Message.obtain();
		msg.what = 1293;
		Bundle bundle = new Bundle();
		bundle.putInt("countOfAudioEncoding", audioEncodeCount);
		if (audioEncodeCount > 0) {
			bundle.putInt("processTimeOfAudioEncoding", audioEncodeTime
					/ audioEncodeCount);
		} else {
			bundle.putInt("processTimeOfAudioEncoding", 0);
		}
		bundle.putInt("countOfAudioEncoderBuffer", audioEncoderBufferCount);
		bundle.putInt("countOfAudioSent", audioSentCount);
		bundle.putInt("countOfAudioCaptured", audioCapturedCount);
		msg.setData(bundle);

		handler.sendMessage(msg);
		updateUploadLatencyRate();

		// reset counts
		audioEncodeCount = 0;
		audioEncoderBufferCount = 0;
		audioSentCount = 0;
		audioEncodeTime = 0;
		audioCapturedCount = 0;
	}

	private synchronized void sendVideoEncodingStatistics() {
		Message msg = Message.obtain();
		msg.what = 1294;
		Bundle bundle = new Bundle();
		bundle.putInt("countOfVideoEncoding", videoEncodeCount);
		if (videoEncodeCount > 0) {
			bundle.putInt("processTimeOfVideoEncoding", videoEncodeTime
					/ videoEncodeCount);
		} else {
			bundle.putInt("processTimeOfVideoEncoding", 0);
		}
		bundle.putInt("countOfVideoEncoderBuffer", videoEncoderBufferCount);
		bundle.putInt("countOfVideoCaptured", videoCapturedCount);
		bundle.putInt("countOfVideoSent", videoSentCount);
		msg.setData(bundle);

		handler.sendMessage(msg);

		// reset counts
		videoEncodeCount = 0;
		videoEncoderBufferCount = 0;
		videoSentCount = 0;
		videoEncodeTime = 0;
		videoCapturedCount = 0;
	}

	/**
	 * Expects 50 played audio frames per second and records each shortfall; a played count above
	 * 50 gives a negative sample that lowers the average, and a negative result is clamped to 0.
	 */
	private void updateDownloadLatencyRate() {

		if (downloadLatencySamples.size() >= 5) {
			downloadLatencySamples.poll();
		}

		float downloadRate = 0;
		// Sampling runs for a PlayerController, or for another controller whose channel lock
		// status is not 1700. Otherwise the rate is 0, and the next enabling restarts the warm-up.
		if (controller instanceof PlayerController
				|| controller.getChannelLockStatus() != 1700) {

			downloadLatencySamples.add(50 - audioPlayedCount);
			// On enabling, the queue is cleared (including the sample just added) and counting
			// restarts; setProcessingDownloadLatencyEnabled(false) forces the same restart.
			if (!downloadLatencyEnabled) {
				downloadLatencyEnabled = true;
				downloadSampleCount = 0;
				downloadLatencySamples.clear();
			}

			downloadSampleCount += 1;

			// Warm-up: for the first four calls after enabling, the new sample is polled right
			// back out, so the fifth sample starts the window, which then grows to five entries.
			if (downloadSampleCount < 5) {
				downloadLatencySamples.poll();
				return;
			}

			// Example: five samples of 10 (40 frames played each second) sum to 50, so the rate is
			// 10000 * 50 / (5 * 50) = 2000; silence in all five gives the full 10000.
			for (Object o : downloadLatencySamples) {
				if (o instanceof Integer) {
					int bsl = (Integer) o;
					downloadRate += bsl;
				}
			}
			// share of the expected 50 audio frames per second that were not played
			downloadRate = maxLatencyRate * downloadRate
					/ (downloadLatencySamples.size() * 50);

			if (maxLatencyRate < downloadRate) {
				downloadRate = maxLatencyRate;
			} else if (0 > downloadRate) {
				downloadRate = 0;
			}
		} else {
			downloadLatencyEnabled = false;
			downloadRate = 0;
		}

		// The float rate is truncated toward zero by the cast; every call except a warm-up call
		// sends a rate.
		controller.setDownloadNetworkLatencyRate((int) downloadRate);
	}

	private void updateUploadLatencyRate() {

		if (uploadLatencySamples.size() >= 5) {
			uploadLatencySamples.poll();
		}

		int uploadRate = 0;
		// Upload sampling runs for any controller that is not a PlayerController, or for a
		// PlayerController whose lock status is 1703.
		if (!(controller instanceof PlayerController)
				|| controller.getChannelLockStatus() == 1703) {
			uploadLatencySamples.add(audioSentCount);
			if (!uploadLatencyEnabled) {
				uploadLatencyEnabled = true;
				uploadSampleCount = 0;
				uploadLatencySamples.clear();
			}

			uploadSampleCount += 1;

			if (uploadSampleCount < 5) {
				uploadLatencySamples.poll();
				return;
			}

			int totalSent = 0;
			for (Object o : uploadLatencySamples) {
				if (o instanceof Integer) {
					int bsl = (Integer) o;
					totalSent += bsl;
				}
			}
			
			// Expected sends per window are 50 per second, divided by Config.multiSendCntForAudio
			// when that is above 1. For example, a value of 2 with five samples gives 125, and 100
			// sent yields 10000 * 25 / 125 = 2000.
			int maxSent;
			if(Config.multiSendCntForAudio > 1)
				maxSent = uploadLatencySamples.size() * 50 / Config.multiSendCntForAudio;
			else
				maxSent = uploadLatencySamples.size() * 50;

			// Integer arithmetic truncates; sending more than expected goes negative and is
			// clamped to 0.
			uploadRate = maxLatencyRate * (maxSent - totalSent) / maxSent;

			if (maxLatencyRate < uploadRate) {
				uploadRate = maxLatencyRate;
			} else if (0 > uploadRate) {
				uploadRate = 0;
			}
		} else {
			uploadLatencyEnabled = false;
			uploadRate = 0;
		}

		controller.setUploadNetworkLatencyRate(uploadRate);
	}

	/**
	 * Must precede startStatistics: without a handler no timer is started, and the latency updates
	 * dereference controller.
	 */
	public void initialize(Handler handler, Controller controller) {
		if (Logger.isDebugEnabled()) {
			Logger.debug("Statistics", "initialize");
		}
		this.handler = handler;
		this.controller = controller;
	}

	public boolean isProcessingDownloadLatencyEnabled() {
		return downloadLatencyEnabled;
	}

	/**
	 * Dereferences handler directly, so initialize has to have run.
	 */
	public void resetAllStatistics() {
		Message msg = Message.obtain();
		msg.what = 1290;
		handler.sendMessage(msg);
	}

	public void setProcessingDownloadLatencyEnabled(boolean flag) {
		downloadLatencyEnabled = flag;
	}

	public void startStatistics() {
		if (Logger.isDebugEnabled()) {
			Logger.debug("Statistics", "startStatistics");
		}

		// Creates fresh queues and zeroes the counters on every call, even while a timer is
		// running; only a call with no timer and a handler set posts 1290 and schedules the task.
		downloadLatencySamples = new ArrayBlockingQueue(queueCapacity);
		uploadLatencySamples = new ArrayBlockingQueue(queueCapacity);
		downloadLatencyEnabled = false;
		downloadSampleCount = 0;
		uploadLatencyEnabled = false;
		uploadSampleCount = 0;
		audioDecodeCount = 0;
		audioDecoderBufferCount = 0;
		audioReceivedCount = 0;
		audioDecodeTime = 0;
		audioPlayedCount = 0;
		audioDummyPlayedCount = 0;
		videoDecodeCount = 0;
		videoDecoderBufferCount = 0;
		videoReceivedCount = 0;
		videoDecodeTime = 0;
		videoPlayedCount = 0;
		audioEncodeCount = 0;
		audioEncoderBufferCount = 0;
		audioSentCount = 0;
		audioEncodeTime = 0;
		audioCapturedCount = 0;
		videoEncodeCount = 0;
		videoEncoderBufferCount = 0;
		videoSentCount = 0;
		videoEncodeTime = 0;
		videoCapturedCount = 0;
		audioDummyDuration = 0;
		lastAudioTimestamp = 0;
		firstAudioTimestamp = 0;
		audioDelay = 0;
		latencyStartTime = 0;

		if (timer == null && handler != null) {
			Message msg = Message.obtain();
			msg.what = 1290;
			handler.sendMessage(msg);

			TimerTask task = new TimerTask() {
				@Override
				public void run() {
					try {
						sendAudioStatistics();
						sendVideoStatistics();
						sendAudioEncodingStatistics();
						sendVideoEncodingStatistics();
					} catch (Exception e) {
						if (Logger.isErrorEnabled()) {
							Logger.error("Statistics", "Statistics : " + e.getMessage(), e);
						}
					}
				}
			};
			timer = new Timer();
			// The first report comes one second after start and each later one a second after the
			// previous run, since Timer.schedule uses fixed-delay execution.
			timer.schedule(task, 1000, 1000);
		}
	}

	public void stopStatistics() {
		if (Logger.isDebugEnabled()) {
			Logger.debug("Statistics", "stopStatistics");
		}

		if (timer != null) {
			timer.cancel();
		}

		// Clearing the reference after cancel lets a later startStatistics schedule a new task.
		timer = null;

		Message msg = Message.obtain();
		msg.what = 1290;

		if (handler != null) {
			handler.sendMessage(msg);
		}
	}

	/**
	 * Unknown codes are ignored. A value of the wrong type throws ClassCastException, which is
	 * logged, and any count incremented before the cast still stands.
	 */
	public synchronized void updateStatistics(int update, Object value) {
		try {
			switch (update) {
			case 1202: // audio decoded
				audioDecodeCount += 1;
				audioDecodeTime += ((Integer) value).intValue();
				break;
			case 1203: // video decoded
				videoDecodeCount += 1;
				videoDecodeTime += ((Integer) value).intValue();
				break;
			case 1204: // audio decoder buffer
				audioDecoderBufferCount = ((Integer) value).intValue();
				break;
			case 1205: // video decoder buffer
				videoDecoderBufferCount = ((Integer) value).intValue();
				break;
			case 1200: // audio received
				audioReceivedCount += 1;
				// Closes a pending latency measurement only when the received timestamp equals the
				// one recorded at the first pending send; e.g. a send at wall time 1000 ms and a
				// receipt at 1180 ms give an audioDelay of 180.
				lastAudioTimestamp = ((Long) value).longValue();

				if (latencyStartTime != 0 && lastAudioTimestamp == firstAudioTimestamp) {
					audioDelay = System.currentTimeMillis()
							- latencyStartTime;
					latencyStartTime = 0;
				}
				break;
			case 1201: // video received
				videoReceivedCount += 1;
				break;
			case 1207: // video played
				videoPlayedCount += 1;
				break;
			case 1206: // audio played
				audioPlayedCount += 1;
				break;
			case 1208: // audio dummy played
				audioDummyPlayedCount += 1;
				break;
			case 1209: // audio dummy duration
				audioDummyDuration += ((Integer) value).intValue();
				break;
			case 1250: // audio captured
				audioCapturedCount += 1;
				break;
			case 1251: // video captured
				videoCapturedCount += 1;
				break;
			case 1252: // audio encoded
				audioEncodeCount += 1;
				audioEncodeTime += ((Integer) value).intValue();
				break;
			case 1253: // video encoded
				videoEncodeCount += 1;
				videoEncodeTime += ((Integer) value).intValue();
				break;
			case 1254: // audio encoder buffer
				audioEncoderBufferCount = ((Integer) value).intValue();
				break;
			case 1255: // video encoder buffer
				videoEncoderBufferCount = ((Integer) value).intValue();
				break;
			case 1256: // audio sent
				audioSentCount += 1;

				// Only the first send while no measurement is pending starts one, so later sends
				// do not move the start until a matching receipt clears latencyStartTime.
				if (latencyStartTime == 0) {
					latencyStartTime = System.currentTimeMillis();
					firstAudioTimestamp = ((Long) value).longValue();
				}
				break;
			case 1257: // video sent
				videoSentCount += 1;
				break;
			}
		} catch (Exception e) {
			if (Logger.isErrorEnabled()) {
				Logger.error("Statistics", "Statistics : " + e.getMessage(), e);
			}
		}
	}

}
