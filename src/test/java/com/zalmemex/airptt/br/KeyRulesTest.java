package com.zalmemex.airptt.br;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.KeyEvent;

import com.zalmemex.airptt.AppStart;
import com.zalmemex.airptt.member.AppRun;
import com.zalmemex.airptt.member.ChannelPeer;
import com.zalmemex.airptt.service.PlayerService;
import com.zalmemex.stub.ptt.PttStandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Which key events take the floor: media keys other than play/pause/hook, key events in vendor broadcasts, toggle mode. */
@RunWith(RobolectricTestRunner.class)
public class KeyRulesTest {
    private PttStandInServer server;
    private AppStart host;
    private ChannelPeer bob;

    @Before
    public void setUp() throws Exception {
        server = AppRun.server();
        host = AppRun.login("alice", "alice123");
        bob = new ChannelPeer(server.rtspPort(), "ch1").join("bob", "Bob");
        bob.pump = host::run;
    }

    @After
    public void tearDown() throws Exception {
        if (bob != null) bob.close();
        server.close();
    }

    private static void send(Intent intent) {
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
    }

    @Test
    public void onlyPttKeysTakeTheFloorAndToggleModeTogglesOnRelease() throws Exception {
        // a media key that is not the PTT key, and the hook's key-down alone, do nothing
        MediaButtonReceiver.getInstance().onPTTMediaButtonEvent(null, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_NEXT));
        MediaButtonReceiver.getInstance().onPTTMediaButtonEvent(null, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK));
        // a vendor broadcast that carries no key event does nothing
        send(new Intent(PTTKeyEventReceiver.ACTION_KYOCERA_PTT_BUTTON));
        bob.none(18, 1500);

        // a vendor broadcast with its key event: down takes the floor, up gives it back
        send(new Intent(PTTKeyEventReceiver.ACTION_POINTMOBILE_INTENT_BROADCAST_KEY)
                .putExtra(PTTKeyEventReceiver.ACTION_POINTMOBILE_EXTRA_BROADCAST_KEY, new KeyEvent(KeyEvent.ACTION_DOWN, 0)));
        assertEquals("alice", ChannelPeer.str(bob.expect(18)));
        send(new Intent(PTTKeyEventReceiver.ACTION_POINTMOBILE_INTENT_BROADCAST_KEY)
                .putExtra(PTTKeyEventReceiver.ACTION_POINTMOBILE_EXTRA_BROADCAST_KEY, new KeyEvent(KeyEvent.ACTION_UP, 0)));
        assertEquals("alice", ChannelPeer.str(bob.expect(23)));

        // toggle mode: a Bluetooth button's press does nothing, each release toggles the floor
        PlayerService.pttButtonType = PlayerService.PTT_BUTTON_LOCK_TYPE_TOGGLE;
        host.service.onButtonPress(null);
        bob.none(18, 1000);
        host.service.onButtonRelease(null);
        assertEquals("alice", ChannelPeer.str(bob.expect(18)));
        host.run(1000);
        host.service.onButtonRelease(null);
        assertEquals("alice", ChannelPeer.str(bob.expect(23)));
    }
}
