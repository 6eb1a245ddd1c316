/*
 * Drives the floor from outside as the platform would: a headset hook press handed to the app's
 * media session, and the press and release broadcasts of a vendor PTT key. After each event the
 * test waits on Bob, a raw peer on the same channel, for message 18 when Alice takes the floor and
 * 23 when she gives it back, each with Alice's id as its first string. Two identical headset
 * presses show that the hook toggles: the first takes the floor, the second releases it.
 */
package com.zalmemex.airptt.br;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.view.KeyEvent;

import com.zalmemex.airptt.AppStart;
import com.zalmemex.airptt.member.AppRun;
import com.zalmemex.airptt.member.ChannelPeer;
import com.zalmemex.stub.ptt.PttStandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** The headset button and a vendor PTT key take and give back the floor; Bob sees it. */
@RunWith(RobolectricTestRunner.class)
public class MediaAndVendorKeyTest {
    private PttStandInServer server;
    private AppStart host;
    private ChannelPeer bob;

    @Before
    public void setUp() throws Exception {
        server = AppRun.server();
        host = AppRun.login("alice", "alice123");
        bob = new ChannelPeer(server.rtspPort(), "ch1").join("bob", "Bob");
        // Bob's waits run the app's paused main looper, so the app's handlers process each key
        // event while Bob polls for the message.
        bob.pump = host::run;
    }

    @After
    public void tearDown() throws Exception {
        if (bob != null) bob.close();
        server.close();
    }

    /** One press of the headset hook, handed by the platform's media session service to the app's active session. */
    private static void headsetPress() {
        // The session is read from the receiver's private field by reflection and its non-public
        // dispatch method is called with a down and an up event, so the press passes through the
        // app's own session callback instead of a direct call.
        MediaSession session = ReflectionHelpers.getField(MediaButtonReceiver.getInstance(), "mediaSession");
        for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            ReflectionHelpers.callInstanceMethod(session, "dispatchMediaButton",
                    ClassParameter.from(MediaSessionManager.RemoteUserInfo.class, new MediaSessionManager.RemoteUserInfo("android", 1000, 1000)),
                    ClassParameter.from(Intent.class, new Intent(Intent.ACTION_MEDIA_BUTTON)
                            .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, KeyEvent.KEYCODE_HEADSETHOOK))));
        }
    }

    private static void broadcast(String action) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(action));
    }

    @Test
    public void headsetButtonAndVendorKeyLockAndUnlockTheFloor() throws Exception {
        headsetPress();
        assertEquals("alice", ChannelPeer.str(bob.expect(18)));
        headsetPress();
        assertEquals("alice", ChannelPeer.str(bob.expect(23)));

        broadcast(PTTKeyEventReceiver.ACTION_PTT_KEY_SONIM_PRESS);
        assertEquals("alice", ChannelPeer.str(bob.expect(18)));
        broadcast(PTTKeyEventReceiver.ACTION_PTT_KEY_SONIM_RELEASE);
        assertEquals("alice", ChannelPeer.str(bob.expect(23)));
    }
}
