package com.zalmemex.tblock.poa.codec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.media.AudioFormat;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;

import com.zalmemex.tblock.media.core.AudioPlayer;
import com.zalmemex.tblock.media.core.CaptureFactory;
import com.zalmemex.tblock.media.core.SharedAudioRecorder;
import com.zalmemex.tblock.poa.codec.SpeexVoicePathTest.Sink;
import com.zalmemex.tblock.poa.core.controller.Controller;
import com.zalmemex.tblock.poa.core.controller.SwController;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * The other audio codecs on their native libraries, through AudioEncoder and AudioDecoder as the
 * engine drives them: the codec digit of setSendMediaCodec on the sending side, the type and
 * channel setting that parseAudioSdp gives on the receiving side.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCodecsTest {
	static final int RATE = 8000;

	SwController controller;
	int rate = RATE;

	@Before
	public void setUp() {
		Controller.setAndroidContext(RuntimeEnvironment.getApplication());
		controller = SwController.create(null, new Handler(Looper.getMainLooper()));
	}

	/** Three seconds of a 500 Hz tone at r samples a second. */
	static short[] tone(int r) {
		short[] tone = new short[3 * r];
		for (int i = 0; i < tone.length; i++) tone[i] = (short) (8000 * Math.sin(2 * Math.PI * 500 * i / r));
		return tone;
	}

	/** Encodes the tone in the chunks the encoder asks for and returns the encoded frames. */
	List<byte[]> encode(String codec) throws Exception {
		controller.setSendMediaCodec(codec);
		Sink sink = new Sink();
		AudioEncoder encoder = new AudioEncoder(sink, controller, false);
		Map param = new HashMap();
		param.put("audioSampleRate", rate);
		param.put("channelConfig", 16);
		int chunk = ((Number) encoder.prepare(param).get("inputSamples")).intValue();
		short[] tone = tone(rate);
		encoder.start();
		for (int pos = 0; pos + chunk / 2 <= tone.length; pos += chunk / 2) {
			byte[] pcm = new byte[chunk];
			for (int i = 0; i < chunk / 2; i++) {
				pcm[2 * i] = (byte) tone[pos + i];
				pcm[2 * i + 1] = (byte) (tone[pos + i] >> 8);
			}
			while (encoder.queue.size() > 20) Thread.sleep(1);
			encoder.receive(pcm, 0, pcm.length, pos, 0, null);
		}
		List<byte[]> frames = new ArrayList<>();
		for (Object[] o; (o = sink.got.poll(2, TimeUnit.SECONDS)) != null; ) {
			if (((byte[]) o[0]).length > 0) frames.add((byte[]) o[0]);
		}
		encoder.stop();
		encoder.release();
		return frames;
	}

	/** Decodes the frames as AudioDecoder does for a talker of the given type; returns the samples. */
	short[] decode(List<byte[]> frames, int type, Map extra) throws Exception {
		Sink sink = new Sink();
		AudioDecoder decoder = new AudioDecoder(sink, controller, false);
		Map param = new HashMap(extra);
		param.put("encodedAudioType", type);
		param.put("audioSampleRate", rate);
		param.put("channelConfig", 4);
		decoder.prepare(param);
		decoder.start();
		for (byte[] f : frames) decoder.receive(f, 0, f.length, 0, 0, null);
		ByteArrayOutputStream pcm = new ByteArrayOutputStream();
		for (Object[] o; (o = sink.got.poll(2, TimeUnit.SECONDS)) != null; ) pcm.write((byte[]) o[0]);
		decoder.stop();
		decoder.release();
		byte[] b = pcm.toByteArray();
		short[] out = new short[b.length / 2];
		for (int i = 0; i < out.length; i++) out[i] = (short) ((b[2 * i] & 0xff) | (b[2 * i + 1] << 8));
		return out;
	}

	/**
	 * Best normalised correlation of one second of the tone, played at r samples a second, with
	 * the output, over the codec's delay.
	 */
	void assertSameTone(short[] out, int r) {
		short[] tone = tone(r);
		double best = 0;
		for (int lag = 0; lag < 3000 && 2 * r + lag <= out.length; lag++) {
			double xy = 0, xx = 0, yy = 0;
			for (int i = r; i < 2 * r; i++) {
				xy += tone[i] * (double) out[i + lag];
				xx += tone[i] * (double) tone[i];
				yy += out[i + lag] * (double) out[i + lag];
			}
			best = Math.max(best, xy / Math.sqrt(xx * yy + 1));
		}
		assertTrue("correlation " + best + " over " + out.length + " samples", best > 0.9);
	}

	@Test
	public void toneComesBackThroughAmr() throws Exception {
		List<byte[]> frames = encode("03");
		assertEquals(32, frames.get(0).length);
		assertSameTone(decode(frames, 3, new HashMap()), RATE);
	}

	@Test
	public void toneComesBackThroughAacAtItsPitchAtThePlayersRate() throws Exception {
		rate = 16000;
		Map param = new HashMap();
		param.put("encodedAudioType", 1);
		param.put("audioSampleRate", rate);
		param.put("channelConfig", 4);
		AudioPlayer player = new AudioPlayer(controller, null);
		player.prepare(param);
		player.release();
		assertSameTone(decode(encode("01"), 1, new HashMap()), player.getSampleRate());
	}

	@Test
	public void toneComesBackThroughMp3() throws Exception {
		assertSameTone(decode(encode("02"), 2, new HashMap()), RATE);
	}

	@Test
	public void toneComesBackThroughG711() throws Exception {
		Map pcma = new HashMap();
		pcma.put("profile", "PCMA");
		assertSameTone(decode(encode("06"), 6, pcma), RATE);
	}

	@Test
	public void ilbcFrameDecodesTo240Samples() throws Exception {
		// a 30 ms frame (50 bytes) after the byte ILBCDecoder takes along from before the payload
		byte[] packet = new byte[51];
		new java.util.Random(7).nextBytes(packet);
		Sink sink = new Sink();
		AudioDecoder decoder = new AudioDecoder(sink, controller, false);
		Map param = new HashMap();
		param.put("encodedAudioType", 4);
		param.put("audioSampleRate", RATE);
		param.put("channelConfig", 4);
		decoder.prepare(param);
		decoder.start();
		decoder.receive(packet, 1, 50, 0, 0, null);
		assertEquals(240 * 2, ((byte[]) sink.next()[0]).length);
		decoder.stop();
		decoder.release();
	}

	@Test
	public void captureHandsOutOnlyAPreparedChain() throws Exception {
		// a codec the encoder does not know fails the capturer's prepare
		controller.audioEncodingType = 9;
		assertNull(CaptureFactory.createCapturer(new Sink(), controller, true, new HashMap()));

		// a handle of the shared recorder reads what the recording captures
		SharedAudioRecorder shared = SharedAudioRecorder.getInstance(MediaRecorder.AudioSource.MIC, RATE,
				AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, 640, 640);
		shared.startRecording();
		byte[] pcm = new byte[640];
		assertTrue(shared.read(pcm, 0, pcm.length) > 0);
		shared.release();
	}
}
