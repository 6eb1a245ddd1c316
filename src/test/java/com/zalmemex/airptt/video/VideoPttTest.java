package com.zalmemex.airptt.video;

import static org.junit.Assert.assertEquals;

import com.zalmemex.airptt.member.AppRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Bob announces video PTT on the channel; Alice's app, on that notice, joins his room as player and receives his video. */
@RunWith(RobolectricTestRunner.class)
public class VideoPttTest extends BobAnnounces {

    @Test
    public void aVideoPttStartOnTheChannelLetsTheAppJoinAsPlayer() throws Exception {
        String room = announce();
        notice(0x10, room);
        assertEquals("alice", await("onChatInviteAccepted")[2]);
        AppRun.await(host, () -> VideoPTTManager.getInstance().getConnectionState() == VideoPTTManager.CONNECTION_STATE.onChatPlayer,
                "the app plays Bob's video");
        host.show();
    }
}
