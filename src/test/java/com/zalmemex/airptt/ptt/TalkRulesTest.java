/*
 * Tests three limits on a talk, using AliceOnTeam's setup with the channel talk time changed
 * through the data hook: a press and release only 200 ms apart, a press held past the limit, and a
 * phone call going off-hook during a talk. Each test works the PTT button with touch events and
 * advances the app with host.run. It then reads Bob's channel messages with bob.next and matches
 * each body by its sender name.
 */
package com.zalmemex.airptt.ptt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Properties;

import jp.co.nesic.skytransceiver2.R;

/** The rules a talk rests on: short taps, the talk-time limit, phone calls. Team's talk time is 3 s here. */
@RunWith(RobolectricTestRunner.class)
public class TalkRulesTest extends AliceOnTeam {

    @Override
    void data(Properties data) {
        // theTalkTimeLimitEndsATalkStillHeld depends on this small value: once the display already
        // shows less than 3, another 2500 ms of app time must pass the limit.
        data.setProperty("channel.ch1.tot", "3");
    }

    @Test
    public void aTapShorterThanHalfASecondStillGivesTheFloorBack() throws Exception {
        // The press goes to the button directly as a zero-time down event, and only 200 ms of app
        // time pass before the release.
        ptt().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        host.run(200);
        touch(MotionEvent.ACTION_UP);
        // Bob must still get both the type-18 and the type-23 message, so a tap this short is not
        // dropped: the floor is taken, then given back, and the button returns to neutral.
        assertEquals("alice", Peer.str(bob.next(18, 3000)));
        assertEquals("alice", Peer.str(bob.next(23, 3000)));
        assertEquals(R.drawable.new_ptt_neutral, pttImage());
    }

    @Test
    public void theTalkTimeLimitEndsATalkStillHeld() throws Exception {
        touch(MotionEvent.ACTION_DOWN);
        assertEquals("alice", Peer.str(bob.next(18, 3000)));
        // the remaining talk time counts down on the screen
        TextView tot = host.current.findViewById(R.id.text_tot);
        // The failure message is the text shown on screen; a value below 3 shows the countdown has
        // already started by the time the floor is granted.
        assertTrue(tot.getText().toString(), Integer.parseInt(tot.getText().toString()) < 3);
        // No release is sent, so the type-23 message Bob gets within the next second can only come
        // from the limit running out.
        host.run(2500);
        assertEquals("alice", Peer.str(bob.next(23, 1000)));
        assertEquals(R.drawable.new_ptt_neutral, pttImage());
    }

    @Test
    public void aPhoneCallEndsTheTalkAndBlocksPresses() throws Exception {
        touch(MotionEvent.ACTION_DOWN);
        assertEquals("alice", Peer.str(bob.next(18, 3000)));
        TelephonyManager phone = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
        // Robolectric's telephony shadow now reports an off-hook call, and the app sees it while
        // host.run advances.
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        host.run(1500);
        // The talk ends because of the call alone, with no release sent.
        assertEquals("alice", Peer.str(bob.next(23, 1000)));

        // The call is still off-hook, so a new press must produce no type-18 message within a
        // second.
        touch(MotionEvent.ACTION_UP);
        touch(MotionEvent.ACTION_DOWN);
        assertNull(bob.next(18, 1000));
    }
}
