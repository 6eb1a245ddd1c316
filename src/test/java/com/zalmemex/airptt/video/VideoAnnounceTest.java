/*
 * Tests the announcer side from Alice's app. After the video control appears, a click must send a
 * 0xA0 start notice naming alice and her room, put the manager into the announcer state, and
 * disable the control. Bob's copied TCA then accepts into that room. Back must send the matching
 * stop notice and make Bob's TCA see the room left, and the control must become enabled again.
 * Notices are read field by field from the buffer Bob receives.
 */
package com.zalmemex.airptt.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.view.View;

import com.zalmemex.airptt.activity.NewWalkieTalkie;
import com.zalmemex.airptt.member.AppRun;
import com.zalmemex.airptt.member.ChannelPeer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;

import jp.co.nesic.skytransceiver2.R;

/** Alice announces video PTT from the main screen's video control; Bob, on her notice, joins her room; Back stops it. */
@RunWith(RobolectricTestRunner.class)
public class VideoAnnounceTest extends BobAnnounces {

    @Test
    public void theVideoControlAnnouncesToTheChannelAndBackStopsIt() throws Exception {
        NewWalkieTalkie main = NewWalkieTalkie.instance;
        View control = main.findViewById(R.id.btn_video_ptt);
        AppRun.await(host, () -> control.getVisibility() == View.VISIBLE, "video control shown");
        control.performClick();
        ByteBuffer start = bob.expect(0xA0);
        // The sub code byte comes first, and the body strings follow in order.
        assertEquals(0x10, start.get());
        assertEquals("alice", ChannelPeer.str(start));
        // The second string is read only to move on to the room id.
        ChannelPeer.str(start);
        String room = ChannelPeer.str(start);
        assertEquals(VideoPTTManager.CONNECTION_STATE.onChatAnnouncer, VideoPTTManager.getInstance().getConnectionState());
        assertFalse(control.isEnabled());
        host.show();

        // signIn returns Bob's AV controller, and acceptChat with the same 11 that announce passes
        // joins Alice's room.
        call(signIn(), "acceptChat", room, 11, null, 0);
        assertNull(await("onAcceptChatResponse")[1]);
        main.onBackPressed();
        ByteBuffer stop = bob.expect(0xA0);
        assertEquals(0x12, stop.get());
        // Skips the two leading strings, so the third, the room, can be compared with the one from
        // the start notice.
        ChannelPeer.str(stop);
        ChannelPeer.str(stop);
        assertEquals(room, ChannelPeer.str(stop));
        assertEquals(room, await("onChatLeaved")[1]);
        // Polls while the app runs instead of checking once.
        AppRun.await(host, () -> control.isEnabled(), "video control free again");
    }
}
