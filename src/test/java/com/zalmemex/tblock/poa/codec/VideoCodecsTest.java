/*
 * Encodes a 176x144 luminance ramp with MPEG-4 and with H.264, decodes it through VideoDecoder
 * into the test Sink, and compares the mean brightness of the RGB565 result with the input. The
 * MPEG-4 test feeds frames through VideoEncoder.receive. The H.264 test calls the wrapped
 * encoder's encode directly with its native handle. In both, the configuration string from the
 * encoder's prepare goes into the decoder parameters. Two further tests check that H.264 without
 * parameter sets fails at prepare, and that JPEG bitmaps taken from VideoPlayer are not recycled
 * by later frames.
 */
package com.zalmemex.tblock.poa.codec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceView;

import com.zalmemex.tblock.media.core.PGLSurfaceView;
import com.zalmemex.tblock.media.core.VideoPlayer;
import com.zalmemex.tblock.poa.codec.SpeexVoicePathTest.Sink;
import com.zalmemex.tblock.poa.core.controller.Controller;
import com.zalmemex.tblock.poa.core.controller.SwController;
import com.zalmemex.tblock.poa.exception.PoaException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * H.264 and MPEG-4 on their native libraries: a small frame encoded as the engine encodes it and
 * decoded through VideoDecoder comes back, converted for the screen, at its size and brightness.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoCodecsTest {
	static final int W = 176, H = 144, FRAMES = 5;

	SwController controller;

	@Before
	public void setUp() {
		Controller.setAndroidContext(RuntimeEnvironment.getApplication());
		controller = SwController.create(null, new Handler(Looper.getMainLooper()));
		controller.setSendVideoWidth(W);
		controller.setSendVideoHeight(H);
	}

	/** A 4:2:0 frame: a luminance ramp from 40 to 199, neutral colour; I420 or NV21 alike. */
	static byte[] frame() {
		// Holds W*H luma bytes, then W*H/2 chroma bytes. Chroma is all 128, so the I420 and NV21
		// layouts, which differ only in chroma order, hold the same bytes.
		byte[] f = new byte[W * H * 3 / 2];
		for (int y = 0; y < H; y++)
			for (int x = 0; x < W; x++) f[y * W + x] = (byte) (40 + (x + y) * 160 / (W + H));
		Arrays.fill(f, W * H, f.length, (byte) 128);
		return f;
	}

	static double meanY(byte[] f) {
		double sum = 0;
		for (int i = 0; i < W * H; i++) sum += f[i] & 0xff;
		return sum / (W * H);
	}

	/** Decodes the frames through VideoDecoder and checks the last picture it hands on. */
	void assertDecodesToFrame(Map params, List<byte[]> encoded) throws Exception {
		Sink sink = new Sink();
		VideoDecoder decoder = new VideoDecoder(sink, controller);
		decoder.prepare(params);
		decoder.start();
		for (byte[] e : encoded) decoder.receive(e, 0, e.length, 0, 0, null);
		byte[] rgb = null;
		// Expects one decoded picture per encoded frame and keeps the last. next() fails if any
		// picture is missing after five seconds.
		for (int i = 0; i < encoded.size(); i++) rgb = (byte[]) sink.next()[0];
		decoder.stop();
		decoder.release();

		// The decoder writes the picture size back into params as strings.
		assertEquals("" + W, params.get("videoWidth"));
		assertEquals("" + H, params.get("videoHeight"));
		// Two bytes per pixel, as RGB565.
		assertEquals(W * H * 2, rgb.length);
		// RGB565 as TFT writes it for the screen (BT.601 video range): luma back to 16..235
		double sum = 0;
		for (int i = 0; i < W * H; i++) {
			int p = (rgb[2 * i] & 0xff) | (rgb[2 * i + 1] & 0xff) << 8;
			// Expands the 5, 6 and 5-bit channels to 8 bits by shifting, then takes BT.601 luma
			// weights.
			sum += 0.299 * ((p >> 11) << 3) + 0.587 * (((p >> 5) & 0x3f) << 2) + 0.114 * ((p & 0x1f) << 3);
		}
		// Maps full-range 0..255 back to video range with 16 + v * 219 / 255, and allows 4 levels
		// of error.
		assertEquals(meanY(frame()), 16 + sum / (W * H) * 219 / 255, 4);
	}

	@Test
	public void frameComesBackThroughMpeg4() throws Exception {
		controller.setSendMediaCodec("20");
		Sink sink = new Sink();
		VideoEncoder encoder = new VideoEncoder(sink, controller, false);
		// Whatever prepare returns as videoDecoderConfiguration is handed to the decoder as
		// videoConfig.
		String config = (String) encoder.prepare(new HashMap()).get("videoDecoderConfiguration");
		encoder.start();
		List<byte[]> encoded = new ArrayList<>();
		for (int i = 0; i < FRAMES; i++) {
			byte[] nv21 = frame();
			encoder.receive(nv21, 0, nv21.length, i * 9000, 0, null);
			encoded.add((byte[]) sink.next()[0]);
		}
		encoder.stop();
		encoder.release();

		Map params = new HashMap();
		params.put("encodedVideoType", 2);
		params.put("videoConfig", config);
		assertDecodesToFrame(params, encoded);
	}

	@Test
	public void frameComesBackThroughH264() throws Exception {
		// In the controller's default software codec mode, VideoEncoder drives H264Encoder at this size
		controller.setSendMediaCodec("30");
		VideoEncoder front = new VideoEncoder(new Sink(), controller, false);
		String spropParameterSets = (String) front.prepare(new HashMap()).get("videoDecoderConfiguration");
		// Confirms that prepare picked the H.264 software encoder, before its fields are used
		// directly.
		assertTrue(front.encoder instanceof H264Encoder);
		List<byte[]> encoded = new ArrayList<>();
		byte[] out = new byte[50000];
		for (int i = 0; i < FRAMES; i++) {
			byte[] i420 = frame();
			// encode writes into out and returns the number of bytes written. Only those n bytes
			// are kept, so out is reused for every frame.
			int n = front.encoder.encode(i420, i420.length, out, out.length, front.encoder.handlePtr);
			encoded.add(Arrays.copyOf(out, n));
		}
		// The encoder is never started; release alone frees it.
		front.release();

		Map params = new HashMap();
		params.put("encodedVideoType", 3);
		params.put("spropParameterSets", spropParameterSets);
		assertDecodesToFrame(params, encoded);
	}

	@Test
	public void h264WithoutParameterSetsIsRefusedAtPrepare() {
		Map params = new HashMap();
		params.put("encodedVideoType", 3);
		// The parameters carry only the type and an extra integer key, with no spropParameterSets
		// entry.
		params.put(1402, 1);
		assertThrows(PoaException.class, () -> new VideoDecoder(new Sink(), controller).prepare(params));
	}

	@Test
	public void lastJpegFrameStaysReadableAfterItIsDrawn() throws Exception {
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		// A blank ARGB bitmap compressed to JPEG at quality 80 serves as every frame.
		Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, jpeg);
		VideoPlayer player = new VideoPlayer(null, controller, new SurfaceView(RuntimeEnvironment.getApplication()).getHolder(), false);
		Map params = new HashMap();
		params.put("encodedVideoType", 1);
		params.put("videoSampleRate", 90000);
		params.put("glView", new PGLSurfaceView(RuntimeEnvironment.getApplication()));
		player.prepare(params);
		player.writeData(jpeg.toByteArray(), 0, jpeg.size(), 0);
		// With a glView in the parameters, the bitmap from the last decoded frame must still be
		// usable after writeData.
		assertFalse(player.getLastBitmap().isRecycled());

		// on the canvas path, the next frame does not recycle the one a caller took
		VideoPlayer drawn = new VideoPlayer(null, controller, new SurfaceView(RuntimeEnvironment.getApplication()).getHolder(), false) {
			@Override
			protected Canvas lockCanvas() {
				return new Canvas(Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888));
			}

			@Override
			protected void unlockCanvas(Canvas canvas) {
			}
		};
		// Without glView, prepare sets the player up for the canvas path.
		params.remove("glView");
		drawn.prepare(params);
		drawn.writeData(jpeg.toByteArray(), 0, jpeg.size(), 0);
		Bitmap taken = drawn.getLastBitmap();
		drawn.writeData(jpeg.toByteArray(), 0, jpeg.size(), 1);
		// The bitmap taken before the second frame must survive that frame being drawn.
		assertFalse(taken.isRecycled());
	}
}
