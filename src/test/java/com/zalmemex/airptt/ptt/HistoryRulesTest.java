/*
 * Checks that playing one unheard recording from the history marks it heard. The silent ringer
 * mode makes Bob's talk arrive unheard and raises the PTT badge to 1. Pressing play in the history
 * screen must then bring the database's unread count and the main screen's badge back to empty.
 */
package com.zalmemex.airptt.ptt;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.media.AudioManager;
import android.widget.TextView;

import com.zalmemex.airptt.db.PTTDBHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.co.nesic.skytransceiver2.R;

/** The history's rule: playing a recording that was not heard marks it heard and lowers the badge. */
@RunWith(RobolectricTestRunner.class)
public class HistoryRulesTest extends AliceOnTeam {

    @Test
    public void playingAnUnheardRecordingLowersTheBadge() throws Exception {
        ((AudioManager) host.current.getSystemService(Context.AUDIO_SERVICE)).setRingerMode(AudioManager.RINGER_MODE_SILENT);
        bobTalks(1000);
        // Kept across the screen change, since the history screen replaces host.current.
        TextView badge = host.current.findViewById(R.id.text_ptt_badge);
        assertEquals("1", badge.getText().toString());

        host.current.findViewById(R.id.layout_history).performClick();
        host.run(1000);
        // findViewById returns the first img_play in the list, here the only recording.
        host.current.findViewById(R.id.img_play).performClick();
        host.run(500);
        PTTDBHelper ptt = PTTDBHelper.getInstance(RuntimeEnvironment.getApplication(), 7);
        assertEquals(0, ptt.getBadgeCountOnAllChannel(ptt.getReadableDatabase()));
        // The count of 0 shows as an empty badge, not "0".
        assertEquals("", badge.getText().toString());
    }
}
