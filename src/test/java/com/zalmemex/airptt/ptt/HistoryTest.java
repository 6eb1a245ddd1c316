/*
 * Checks the PTT history on a silenced phone. Bob's 1.5 seconds of talk must raise the badge to 1
 * and appear under his name in the history screen. Read-all clears the badge. Every PCM byte
 * written to an AudioTrack during playback is collected and compared with the sample bytes of the
 * WAV file that the ptt table points to.
 */
package com.zalmemex.airptt.ptt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.media.AudioManager;
import android.widget.TextView;

import com.zalmemex.airptt.db.PTTDBHelper;
import com.zalmemex.airptt.popup.CommonPopup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import jp.co.nesic.skytransceiver2.R;

/** History: the PTT history screen lists Bob's unheard talk and plays it; read-all clears the badge. */
@RunWith(RobolectricTestRunner.class)
public class HistoryTest extends AliceOnTeam {

    @Test
    public void historyListsPlaysAndReadsAll() throws Exception {
        // Alice's phone is on silent, so Bob's talk is kept as not heard
        ((AudioManager) host.current.getSystemService(Context.AUDIO_SERVICE)).setRingerMode(AudioManager.RINGER_MODE_SILENT);
        bobTalks(1500);
        // Kept because host.current becomes the history popup, while the badge lives on the main
        // screen.
        Activity main = host.current;
        TextView badge = main.findViewById(R.id.text_ptt_badge);
        assertEquals("1", badge.getText().toString());

        main.findViewById(R.id.layout_history).performClick();
        host.run(1000);
        assertTrue(String.valueOf(host.current), host.current instanceof CommonPopup);
        assertTrue(screenText(), screenText().contains("Bob"));

        host.current.findViewById(R.id.btn_read_all).performClick();
        host.run(500);
        // Read-all runs before play, so the badge is checked as cleared by read-all alone.
        assertEquals("", badge.getText().toString());

        ByteArrayOutputStream played = new ByteArrayOutputStream();
        // Registered just before play, so only this playback's PCM is collected.
        ShadowAudioTrack.addAudioDataListener((track, pcm, format) -> played.writeBytes(pcm));
        host.current.findViewById(R.id.img_play).performClick();
        host.run(500);
        String wav;
        // Only Bob talked, so the first row is the one recording.
        try (Cursor c = PTTDBHelper.getInstance(main, 7).getReadableDatabase().rawQuery("SELECT filePath FROM ptt", null)) {
            c.moveToFirst();
            wav = c.getString(0);
        }
        byte[] file = Files.readAllBytes(Paths.get(wav));
        // The first 44 bytes are the WAV header; the rest must match the played bytes exactly, in
        // order.
        assertArrayEquals(Arrays.copyOfRange(file, 44, file.length), played.toByteArray());
    }
}
