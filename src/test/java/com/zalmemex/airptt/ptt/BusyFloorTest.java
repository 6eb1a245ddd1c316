package com.zalmemex.airptt.ptt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.view.MotionEvent;

import com.zalmemex.airptt.core.PTTContextManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.co.nesic.skytransceiver2.R;

/** Busy floor: while Bob holds the floor the PTT button shows him talking and a press sends nothing. */
@RunWith(RobolectricTestRunner.class)
public class BusyFloorTest extends AliceOnTeam {

    @Test
    public void pressWhileAnotherTalksSendsNothing() throws Exception {
        bob.lock();
        Thread talk = new Thread(() -> {
            try {
                bob.speak(2500);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        talk.start();
        host.run(700);
        assertEquals(R.drawable.new_ptt_another, pttImage());
        assertFalse(ptt().isEnabled());

        touch(MotionEvent.ACTION_DOWN);
        touch(MotionEvent.ACTION_UP);
        assertEquals(1702, PTTContextManager.getInstance().getCurrentPTTContext().getCurrentLockStatus());
        talk.join();
        bob.received.clear();
        bob.unlock();
        host.run(1000);
        // no lock of Alice's was waiting: the floor stays free
        assertEquals(R.drawable.new_ptt_neutral, pttImage());
        assertNull(bob.next(18, 1000));
    }
}
