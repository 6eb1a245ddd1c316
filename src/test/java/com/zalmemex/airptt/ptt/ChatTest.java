/*
 * Checks chat in both directions on the Team channel. Bob's code-33 message must raise the main
 * screen's badge to 1 and appear in the chat screen. A line Alice sends from that screen must
 * reach Bob as a code-33 message. Both lines are then looked up in the chat table, with the
 * isSender value that tells the sides apart, and opening the chat must have cleared the unread
 * count.
 */
package com.zalmemex.airptt.ptt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.util.Base64;
import android.widget.EditText;
import android.widget.TextView;

import com.zalmemex.airptt.db.ChatDBHelper;
import com.zalmemex.airptt.popup.CommonPopup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.ByteBuffer;

import jp.co.nesic.skytransceiver2.R;

/** Chat: Bob's line shows with the badge and in the chat screen; Alice's line reaches Bob and is stored. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest extends AliceOnTeam {

    @Test
    public void linesGoBothWaysAndAreKept() throws Exception {
        bob.send(33, Peer.body("bob", "Bob", 0, "hello from bob"));
        host.run(1000);
        // The badge is checked before the chat opens, because opening it marks the line read.
        assertEquals("1", ((TextView) host.current.findViewById(R.id.text_chat_badge)).getText().toString());

        host.current.findViewById(R.id.layout_chat).performClick();
        host.run(1000);
        assertTrue(String.valueOf(host.current), host.current instanceof CommonPopup);
        assertTrue(screenText(), screenText().contains("hello from bob"));

        ((EditText) host.current.findViewById(R.id.edit_chat)).setText("hi bob");
        host.current.findViewById(R.id.btn_send).performClick();
        host.run(1000);
        // Skips any other messages Bob receives and waits up to 3 seconds for the line.
        ByteBuffer line = bob.next(33, 3000);
        // The body is read in order: sender id, sender name, an int, then the text.
        assertEquals("alice", Peer.str(line));
        Peer.str(line);
        line.getInt();
        assertEquals("hi bob", Peer.str(line));
        assertTrue(screenText(), screenText().contains("hi bob"));

        ChatDBHelper chat = ChatDBHelper.getInstance(RuntimeEnvironment.getApplication(), 6);
        // Each pair is a line and its expected isSender value: "0" for Bob's received line, "1"
        // for Alice's own.
        for (String[] row : new String[][] {{"hello from bob", "0"}, {"hi bob", "1"}}) {
            try (Cursor c = chat.getReadableDatabase().rawQuery("SELECT isSender FROM chat WHERE content = ?",
                    new String[] {Base64.encodeToString(row[0].getBytes(), Base64.DEFAULT)})) {
                assertTrue(row[0], c.moveToFirst());
                assertEquals(row[0], row[1], c.getString(0));
            }
        }
        assertEquals(0, chat.getBadgeCountOnAllChannel(chat.getReadableDatabase()));
    }
}
