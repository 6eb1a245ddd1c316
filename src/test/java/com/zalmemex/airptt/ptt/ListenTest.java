package com.zalmemex.airptt.ptt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zalmemex.airptt.db.PTTDBHelper;
import com.zalmemex.airptt.service.PlayerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

/** Listen: Bob's talk is played and kept in the history as a WAV with its row. */
@RunWith(RobolectricTestRunner.class)
public class ListenTest extends AliceOnTeam {

    @Test
    public void anotherMembersTalkIsPlayedAndSaved() throws Exception {
        bobTalks(2000);
        SQLiteDatabase db = PTTDBHelper.getInstance(RuntimeEnvironment.getApplication(), 7).getReadableDatabase();
        try (Cursor c = db.rawQuery("SELECT filePath, dataSize, channelId FROM ptt", null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            File wav = new File(c.getString(0));
            assertTrue(wav.getPath(), wav.getPath().startsWith(PlayerService.storage_path));
            byte[] b = Files.readAllBytes(wav.toPath());
            assertEquals("RIFF", new String(b, 0, 4, "US-ASCII"));
            assertEquals("WAVE", new String(b, 8, 4, "US-ASCII"));
            // two seconds of 8 kHz 16-bit mono, give or take the frames around the lock
            assertTrue("wav of " + b.length, b.length > 16000 * 3 / 2);
            assertEquals("ch1", c.getString(2));
            // what was played: Bob's tone, decoded from Speex, as the WAV's samples
            long loud = 0;
            for (int i = 44; i + 1 < b.length; i += 2) {
                if (Math.abs((short) ((b[i] & 0xff) | (b[i + 1] << 8))) > 2000) loud++;
            }
            assertTrue("silent recording", loud > 8000);
        }
    }
}
