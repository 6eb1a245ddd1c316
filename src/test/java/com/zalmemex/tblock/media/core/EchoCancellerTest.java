package com.zalmemex.tblock.media.core;

import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;

import com.zalmemex.tblock.poa.core.controller.Controller;
import com.zalmemex.tblock.poa.core.controller.SwController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class EchoCancellerTest {
	static final int FRAME = 160;

	static byte[] pcm(short[] s, int frame) {
		byte[] b = new byte[FRAME * 2];
		for (int i = 0; i < FRAME; i++) {
			b[2 * i] = (byte) s[frame * FRAME + i];
			b[2 * i + 1] = (byte) (s[frame * FRAME + i] >> 8);
		}
		return b;
	}

	static double energy(byte[] b) {
		double e = 0;
		for (int i = 0; i < b.length / 2; i++) {
			double s = (short) ((b[2 * i] & 0xff) | (b[2 * i + 1] << 8));
			e += s * s;
		}
		return e;
	}

	@Test
	public void delayedCopyOfThePlayedSignalIsLowered() {
		Controller.setAndroidContext(RuntimeEnvironment.getApplication());
		Controller controller = SwController.create(null, new Handler(Looper.getMainLooper()));
		controller.setEchoCancelling(true);
		// the AEC skip count is process-wide (Controller.prepare sets 8 for a player controller);
		// this test wants none, so it sets it through the provisioning key
		Map device = new HashMap();
		device.put("skipCountForAEC", 0);
		DeviceCharacteristicHandler.init(device, controller);
		EchoCanceller canceller = new EchoCanceller(null, controller);
		Map config = new HashMap();
		config.put("captureBufferSizeRequiredByEncoder", FRAME * 2);
		canceller.prepare(config);

		// far end: noise as played; microphone: the same, 25 ms later at half level (the first
		// capture frame passes through unfiltered, so the reference queue runs one frame ahead)
		int frames = 300, delay = FRAME + 40;
		Random random = new Random(1);
		short[] far = new short[frames * FRAME], mic = new short[frames * FRAME];
		for (int i = 0; i < far.length; i++) far[i] = (short) (random.nextGaussian() * 3000);
		for (int i = delay; i < mic.length; i++) mic[i] = (short) (far[i - delay] / 2);

		double in = 0, out = 0;
		for (int f = 0; f < frames; f++) {
			canceller.pushEchoFrame(new AudioFrame(pcm(far, f), 0, FRAME * 2, -1, -1, null));
			byte[] captured = pcm(mic, f);
			byte[] cleaned = canceller.cancelEcho(captured);
			if (f >= frames - 50) {
				in += energy(captured);
				out += energy(cleaned);
			}
		}
		canceller.release();
		assertTrue("echo lowered by " + 10 * Math.log10(in / out) + " dB", in > 100 * out);
	}
}
