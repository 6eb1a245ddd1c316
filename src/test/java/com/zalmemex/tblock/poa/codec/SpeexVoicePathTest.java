/*
 * Passes 20 ms PCM frames of a 500 Hz tone through an AudioEncoder set to codec "05", then through
 * an AudioDecoder, and checks what the encoder emits when VAD is on. Sink stands in for the next
 * receiver: each receive queues a copy of the bytes with their data type, and next() waits up to
 * five seconds for one entry. The tests push a single frame and pull its result before pushing the
 * next, so input and output pair frame by frame. The other codec tests in this package reuse Sink.
 */
package com.zalmemex.tblock.poa.codec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;

import com.zalmemex.tblock.media.core.AbstractReceiver;
import com.zalmemex.tblock.poa.core.controller.Controller;
import com.zalmemex.tblock.poa.core.controller.SwController;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** The PTT send and receive voice path with codec "05" (Speex) on the native libraries. */
@RunWith(RobolectricTestRunner.class)
public class SpeexVoicePathTest {
	/**
	 * 160 samples at 8000 Hz is 20 ms per frame, so 50 frames make one second.
	 */
	static final int RATE = 8000, FRAME = 160, FRAMES = 50;

	SwController controller;

	/** What a receiver is handed: the bytes and the data type. */
	static class Sink extends AbstractReceiver {
		final LinkedBlockingQueue<Object[]> got = new LinkedBlockingQueue<>();

		public void receive(byte[] src, int pos, int len, long ts, int type, Object info) {
			byte[] copy = new byte[len];
			// The copy keeps each entry intact if the sender later reuses its buffer. A null
			// source is recorded as len zero bytes.
			if (src != null) System.arraycopy(src, pos, copy, 0, len);
			got.add(new Object[] {copy, type});
		}

		Object[] next() throws InterruptedException {
			Object[] o = got.poll(5, TimeUnit.SECONDS);
			assertNotNull("nothing arrived", o);
			return o;
		}

		public void start() { }
		public void stop() { }
		/**
		 * Returns the parameters unchanged, so a chain that reads prepare's result sees its own
		 * input.
		 */
		public Map prepare(Map params) { return params; }
		public void release() { }
	}

	@Before
	public void setUp() {
		Controller.setAndroidContext(RuntimeEnvironment.getApplication());
		controller = SwController.create(null, new Handler(Looper.getMainLooper()));
		// Set before every test, so startEncoder builds a Speex encoder.
		controller.setSendMediaCodec("05");
	}

	static byte[] tone(int frame, double amplitude) {
		byte[] b = new byte[FRAME * 2];
		for (int i = 0; i < FRAME; i++) {
			// The sample index runs on across frames (frame * FRAME + i), so consecutive frames
			// join without a phase jump. Samples are written as 16-bit little-endian.
			int s = (int) (amplitude * Math.sin(2 * Math.PI * 500 * (frame * FRAME + i) / RATE));
			b[2 * i] = (byte) s;
			b[2 * i + 1] = (byte) (s >> 8);
		}
		return b;
	}

	static short sample(byte[] b, int i) {
		// The low byte is masked to stop sign extension, and the high byte carries the sign.
		return (short) ((b[2 * i] & 0xff) | (b[2 * i + 1] << 8));
	}

	AudioEncoder startEncoder(Sink sink) {
		AudioEncoder encoder = new AudioEncoder(sink, controller, false);
		Map param = new HashMap();
		param.put("audioSampleRate", RATE);
		encoder.prepare(param);
		encoder.start();
		return encoder;
	}

	@Test
	public void toneComesBackThroughSpeexEncoderAndDecoder() throws Exception {
		Sink encoded = new Sink(), decoded = new Sink();
		AudioEncoder encoder = startEncoder(encoded);
		AudioDecoder decoder = new AudioDecoder(decoded, controller, false);
		Map param = new HashMap();
		param.put("encodedAudioType", 5);
		param.put("audioSampleRate", RATE);
		param.put("channelConfig", 16);
		decoder.prepare(param);
		decoder.start();

		short[] in = new short[FRAMES * FRAME], out = new short[FRAMES * FRAME];
		for (int f = 0; f < FRAMES; f++) {
			byte[] pcm = tone(f, 8000);
			for (int i = 0; i < FRAME; i++) in[f * FRAME + i] = sample(pcm, i);
			encoder.receive(pcm, 0, pcm.length, f * FRAME, 0, null);
			byte[] speex = (byte[]) encoded.next()[0];
			// Every 20 ms input frame must yield exactly one encoded frame, of length
			// FrameModes.getFrameBits(RATE).
			assertEquals(FrameModes.getFrameBits(RATE), speex.length);
			decoder.receive(speex, 0, speex.length, f * FRAME, 0, null);
			byte[] back = (byte[]) decoded.next()[0];
			assertEquals(FRAME * 2, back.length);
			for (int i = 0; i < FRAME; i++) out[f * FRAME + i] = sample(back, i);
		}
		encoder.stop();
		encoder.release();
		decoder.stop();
		decoder.release();

		// The codec delays the signal; the best match over one frame of lag must be the same tone.
		double best = 0;
		// Tries lags of 0 to 159 samples. The window, frames 10 to 39, skips the codec's start-up,
		// and i + lag stays below 41 frames, well inside the 50 decoded frames.
		for (int lag = 0; lag < FRAME; lag++) {
			double xy = 0, xx = 0, yy = 0;
			for (int i = 10 * FRAME; i < 40 * FRAME; i++) {
				xy += in[i] * (double) out[i + lag];
				xx += in[i] * (double) in[i];
				yy += out[i + lag] * (double) out[i + lag];
			}
			// A value of 1 means the output has the same shape as the input at that lag, whatever
			// its gain.
			best = Math.max(best, xy / Math.sqrt(xx * yy));
		}
		assertTrue("correlation " + best, best > 0.95);
	}

	@Test
	public void vadSendsSilenceMarkerForSilenceAndSpeexForVoice() throws Exception {
		controller.setVADEnabled(true);
		Sink sink = new Sink();
		AudioEncoder encoder = startEncoder(sink);

		// An all-zero frame must come out as data type 779 with a 2-byte payload instead of a
		// Speex frame.
		encoder.receive(new byte[FRAME * 2], 0, FRAME * 2, 0, 0, null);
		Object[] silent = sink.next();
		assertEquals(779, silent[1]);
		assertEquals(2, ((byte[]) silent[0]).length);

		// A tone of amplitude 3000 counts as voice and gives type 0 with a full Speex frame.
		byte[] voice = tone(1, 3000);
		encoder.receive(voice, 0, voice.length, FRAME, 0, null);
		Object[] spoken = sink.next();
		assertEquals(0, spoken[1]);
		assertEquals(FrameModes.getFrameBits(RATE), ((byte[]) spoken[0]).length);

		encoder.stop();
		encoder.release();
	}
}
