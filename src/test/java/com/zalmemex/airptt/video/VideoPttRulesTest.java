package com.zalmemex.airptt.video;

import static org.junit.Assert.assertNull;

import com.zalmemex.airptt.core.PTTContextManager;
import com.zalmemex.airptt.member.AppRun;
import com.zalmemex.airptt.member.ChannelPeer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** What ends the app's video player: Bob's stop notice, or Bob leaving the channel. */
@RunWith(RobolectricTestRunner.class)
public class VideoPttRulesTest extends BobAnnounces {

    /** Waits till the app plays Bob's video (joined, and its "connecting" progress gone once the video came) or has stopped. */
    private void playing(boolean yes) throws Exception {
        AppRun.await(host, () -> (VideoPTTManager.getInstance().getConnectionState() == VideoPTTManager.CONNECTION_STATE.onChatPlayer
                && !ShadowDialog.getLatestDialog().isShowing()) == yes, yes ? "playing" : "stopped");
    }

    @Test
    public void aStopNoticeOrTheAnnouncerLeavingEndsThePlayer() throws Exception {
        String room = announce();
        notice(0x10, room);
        playing(true);
        notice(0x12, room);
        playing(false);
        assertNull(VideoPTTManager.getInstance().getActiveVideoPTTChat(PTTContextManager.getInstance().getCurrentPTTContext()));

        host.run(3000); // Bob starts again a while later
        notice(0x10, room);
        playing(true);
        bob.send(98, ChannelPeer.body("bob", "Bob", 0));
        playing(false);
        assertNull(VideoPTTManager.getInstance().getActiveVideoPTTChat(PTTContextManager.getInstance().getCurrentPTTContext()));
    }
}
