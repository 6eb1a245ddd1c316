package com.zalmemex.tblock.poa.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.EditTextPreference;

import com.zalmemex.stub.ptt.PttStandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * tblock's player screens: the URL set in SettingsActivity reaches PlayerUI, which plays the stand-in
 * server's tone stream, seeks in it and stops; UriConfigActivity sets the URL too.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerUITest {

	/** Runs the main looper until the condition holds; the engine works on its own threads. */
	static boolean await(Callable<Boolean> condition) throws Exception {
		for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; Thread.sleep(50)) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) return true;
		}
		return false;
	}

	@Test
	public void urlSetInSettingsPlaysSeeksAndStops() throws Exception {
		try (PttStandInServer server = PttStandInServer.start(Paths.get(PttStandInServer.DEFAULT_DATA_FILE), 0, 0)) {
			String url = "rtsp://127.0.0.1:" + server.rtspPort() + "/tone";

			SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
			SettingsActivity.ConfigFragment config = (SettingsActivity.ConfigFragment) settings.getFragmentManager()
					.findFragmentById(android.R.id.content);
			// what the preference's dialog does on OK
			config.uriPreference.getEditText().setText(url);
			assertTrue(config.uriPreference.getOnPreferenceChangeListener().onPreferenceChange(config.uriPreference, url));
			settings.onBackPressed();
			Intent back = shadowOf(settings).getNextStartedActivity();
			assertEquals(PlayerUI.class.getName(), back.getComponent().getClassName());

			ActivityController<PlayerUI> screen = Robolectric.buildActivity(PlayerUI.class, back).create();
			final PlayerUI ui = screen.get();
			// counts the packets that reach the screen (1115, track data) on their way to its dump file
			final List<Integer> packets = new CopyOnWriteArrayList<Integer>();
			final Handler handler = ui.handler;
			ui.handler = new Handler(Looper.getMainLooper()) {
				@Override
				public void handleMessage(Message msg) {
					if (msg.what == 1115) packets.add(msg.getData().getInt("length"));
					handler.handleMessage(msg);
				}
			};
			screen.start().resume().visible();

			ui.playButton.performClick();
			assertTrue("started", await(() -> !ui.playButton.isEnabled() && ui.controller.getState() == 1003));
			assertTrue("packets received", await(() -> packets.size() >= 25));
			assertEquals(Integer.valueOf(160), packets.get(0));  // 20 ms of PCMU

			// +10 s from the last reported time: the server answers the new PLAY from there
			ui.seekForwardButton.performClick();
			assertTrue("seek", await(() -> ui.controller.getRtsp().seekNpt >= 10 && ui.controller.getState() == 1003));
			int seen = packets.size();
			assertTrue("packets after the seek", await(() -> packets.size() >= seen + 25));

			ui.stopButton.performClick();
			assertTrue("stopped", await(() -> ui.playButton.isEnabled() && ui.controller.getState() == 1000));
			File dump = new File(Environment.getExternalStorageDirectory(), "poa_test/stream.h264");
			assertTrue(dump.length() >= 25 * 160 && dump.length() % 160 == 0);
		}
	}

	@Test
	public void uriConfigScreenSetsTheStreamUrl() {
		UriConfigActivity uriConfig = Robolectric.buildActivity(UriConfigActivity.class).setup().get();
		EditTextPreference uri1 = (EditTextPreference) uriConfig.findPreference("uri1");
		uri1.getEditText().setText("rtsp://127.0.0.1:8554/tone");
		assertTrue(uri1.getOnPreferenceChangeListener().onPreferenceChange(uri1, "rtsp://127.0.0.1:8554/tone"));
		assertEquals("rtsp://127.0.0.1:8554/tone", StreamConfig.localStreamUrl);
		assertEquals("rtsp://127.0.0.1:8554/tone", uri1.getSummary());
	}
}
