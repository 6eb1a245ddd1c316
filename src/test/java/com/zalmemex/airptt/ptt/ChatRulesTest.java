/*
 * Checks that a chat line Bob sends while Alice's chat screen is open is shown there and counts as
 * read. Bob's code-33 message goes through the Team channel that AliceOnTeam sets up. The test
 * then reads the unread count from the chat database and from the main screen's badge.
 */
package com.zalmemex.airptt.ptt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import com.zalmemex.airptt.db.ChatDBHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.co.nesic.skytransceiver2.R;

/** The chat screen's rule: a line that arrives while it is open is shown and kept as read, with no badge. */
@RunWith(RobolectricTestRunner.class)
public class ChatRulesTest extends AliceOnTeam {

    @Test
    public void aLineArrivingWhileTheChatIsOpenLeavesNoBadge() throws Exception {
        // Keeps the main activity, because host.current becomes the chat screen after the click.
        Activity main = host.current;
        main.findViewById(R.id.layout_chat).performClick();
        host.run(1000);
        bob.send(33, Peer.body("bob", "Bob", 0, "are you there"));
        host.run(1000);
        assertTrue(screenText(), screenText().contains("are you there"));
        // The badge count is read straight from the app's chat database, not from the view.
        ChatDBHelper chat = ChatDBHelper.getInstance(RuntimeEnvironment.getApplication(), 6);
        assertEquals(0, chat.getBadgeCountOnAllChannel(chat.getReadableDatabase()));
        // The badge is read on the kept main activity, which stays behind the chat screen.
        assertEquals("", ((TextView) main.findViewById(R.id.text_chat_badge)).getText().toString());
    }
}
