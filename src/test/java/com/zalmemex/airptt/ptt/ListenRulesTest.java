package com.zalmemex.airptt.ptt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.zalmemex.airptt.db.PTTDBHelper;
import com.zalmemex.airptt.service.PlayerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.Properties;

import jp.co.nesic.skytransceiver2.R;

/** The rules listening rests on, on a channel that does not record: no history, and a silent floor is a lost link. */
@RunWith(RobolectricTestRunner.class)
public class ListenRulesTest extends AliceOnTeam {

    @Override
    void data(Properties data) {
        data.setProperty("channel.ch1.recordable", "false");
    }

    @Test
    public void aChannelThatDoesNotRecordKeepsNoHistory() throws Exception {
        bobTalks(1000);
        assertEquals(R.drawable.new_ptt_neutral, pttImage());
        PTTDBHelper ptt = PTTDBHelper.getInstance(RuntimeEnvironment.getApplication(), 7);
        assertEquals(0L, android.database.DatabaseUtils.queryNumEntries(ptt.getReadableDatabase(), "ptt"));
        File[] days = new File(PlayerService.storage_path).listFiles(f -> f.getName().startsWith("."));
        assertEquals(0, days == null ? 0 : days.length);
    }

    @Test
    public void aFloorHeldWithoutVoiceMakesTheAppReconnect() throws Exception {
        bob.lock();
        host.run(6000); // the first voice may take 6 s
        assertNull(bob.next(100, 0));
        ByteBuffer rejoined = null;
        for (int i = 0; i < 20 && rejoined == null; i++) {
            host.run(500);
            rejoined = bob.next(99, 0);
        }
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.alert_reconnect), ShadowToast.getTextOfLatestToast());
        // Alice's link was dropped and set up again: Bob saw her leave and join
        assertNotNull("no rejoin", rejoined);
        assertEquals("alice", Peer.str(rejoined));
    }
}
