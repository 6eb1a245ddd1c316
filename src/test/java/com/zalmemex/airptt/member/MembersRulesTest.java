/*
 * Tests member search and one-to-one calls with Bob as a raw peer speaking the call messages
 * directly: search over the channel's member list, Alice's invitation refused by Bob, and Bob's
 * invitations answered by the app according to PlayerService.isGroupAutoEnable. Message types here
 * are negative and travel as ChannelPeer's single type byte, which expect compares as a byte too.
 * Each screen is reached through AppRun.await, since the app shows popups only after its looper
 * runs.
 */
package com.zalmemex.airptt.member;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zalmemex.airptt.AppStart;
import com.zalmemex.airptt.activity.NewWalkieTalkie;
import com.zalmemex.airptt.core.PTTContext;
import com.zalmemex.airptt.core.PTTContextManager;
import com.zalmemex.airptt.popup.ChannelMembersPopup;
import com.zalmemex.airptt.popup.ConfirmPopup;
import com.zalmemex.airptt.popup.OneButtonAlertPopup;
import com.zalmemex.airptt.service.PlayerService;
import com.zalmemex.stub.ptt.PttStandInServer;

import java.nio.ByteBuffer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.co.nesic.skytransceiver2.R;

/** What member search and 1:1 calls rest on: search excludes oneself, a refused invitation, invitations to the app. */
@RunWith(RobolectricTestRunner.class)
public class MembersRulesTest {
    private PttStandInServer server;
    private AppStart host;
    private ChannelPeer bob;
    private PTTContext ctx;

    @Before
    public void setUp() throws Exception {
        server = AppRun.server();
        host = AppRun.login("alice", "alice123");
        bob = new ChannelPeer(server.rtspPort(), "ch1").join("bob", "Bob");
        bob.pump = host::run;
        ctx = PTTContextManager.getInstance().getCurrentPTTContext();
    }

    @After
    public void tearDown() throws Exception {
        if (bob != null) bob.close();
        server.close();
    }

    private int search(ChannelMembersPopup popup, String text) {
        ((EditText) popup.findViewById(R.id.ed_search)).setText(text);
        popup.findViewById(R.id.btn_search).performClick();
        return ((ListView) popup.findViewById(R.id.listview_members)).getAdapter().getCount();
    }

    /** Bob asks for a call (create, invite) and returns the app's answer code. */
    private int bobInvitesAlice() throws Exception {
        // Bob first creates a call with -127, then reads gsid as the int after two strings of the
        // -126 reply; the invitation -125 names Alice and carries that gsid.
        bob.send(-127, ChannelPeer.body("bob", "Bob", ""));
        ByteBuffer created = bob.expect(-126);
        ChannelPeer.str(created);
        ChannelPeer.str(created);
        int gsid = created.getInt();
        bob.send(-125, ChannelPeer.body("alice", "bob", "Bob", gsid, ""));
        // Answers arrive as -124; each must carry the same gsid, and the loop stops at the first
        // code other than 100, which is returned.
        int code = 100; // the server's "trying" comes first, then the app's answer
        while (code == 100) {
            ByteBuffer answer = bob.expect(-124);
            ChannelPeer.str(answer);
            ChannelPeer.str(answer);
            assertEquals(gsid, answer.getInt());
            code = answer.getInt();
        }
        // Only an accepted call is confirmed with -121; a refusal needs nothing more from Bob.
        if (code == 200) bob.send(-121, ChannelPeer.body("alice", "bob", "Bob", gsid, "Invited", 200));
        return code;
    }

    @Test
    public void searchRefusalAndInvitationsToTheApp() throws Exception {
        NewWalkieTalkie.instance.findViewById(R.id.layout_member_list).performClick();
        // Both Alice and Bob must be listed before searching, or the counts below would reflect a
        // half-loaded list.
        AppRun.await(host, () -> host.current instanceof ChannelMembersPopup
                && ((ListView) host.current.findViewById(R.id.listview_members)).getAdapter().getCount() == 2, "both members listed");
        ChannelMembersPopup popup = (ChannelMembersPopup) host.current;
        // search matches id or name, without oneself; no match says so
        assertEquals(1, search(popup, "B"));
        assertEquals(0, search(popup, "ali"));
        AppRun.await(host, () -> host.current instanceof OneButtonAlertPopup, "no such member");
        host.current.findViewById(R.id.btn_ok).performClick();

        // Bob refuses the invitation: the app says the call could not be made and is free again
        popup.findViewById(R.id.btn_refresh).performClick();
        // The refresh reloads both members after the failed search left the list empty.
        AppRun.await(host, () -> ((ListView) popup.findViewById(R.id.listview_members)).getAdapter().getCount() == 2, "list again");
        ListView list = popup.findViewById(R.id.listview_members);
        // Bob's row index depends on the list order, so it is picked by user id.
        list.performItemClick(list, ((MemberInfo) list.getAdapter().getItem(0)).userId.equals("bob") ? 0 : 1, 0);
        AppRun.await(host, () -> host.current instanceof ConfirmPopup, "invitation asked");
        host.current.findViewById(R.id.btn_ok).performClick();
        AppRun.await(host, () -> host.current == popup, "member list again");
        ByteBuffer invited = bob.expect(-123);
        ChannelPeer.str(invited);
        ChannelPeer.str(invited);
        ChannelPeer.str(invited);
        // Bob refuses with 489, echoing the int read after the three strings of the invitation
        // -123.
        bob.send(-122, ChannelPeer.body("alice", "bob", "Bob", invited.getInt(), 489, ""));
        AppRun.await(host, () -> host.current instanceof OneButtonAlertPopup, "refusal shown");
        host.show();
        assertTrue(((TextView) host.current.findViewById(R.id.text_alert_msg)).getText().toString().contains("Bob"));
        assertFalse(ctx.getGroupChannel().isGroupChannelConnected());
        assertFalse(ctx.getGroupChannel().getGroupChannelConnecting());

        // with automatic answering off the app refuses Bob's call; with it on it takes the call
        PlayerService.isGroupAutoEnable = false;
        // With automatic answering off the app answers 489 itself, the same code Bob used to
        // refuse.
        assertEquals(489, bobInvitesAlice());
        PlayerService.isGroupAutoEnable = true;
        assertEquals(200, bobInvitesAlice());
        // The connection is awaited after Bob's -121 confirmation, and the connected user must be
        // Bob.
        AppRun.await(host, () -> ctx.getGroupChannel().isGroupChannelConnected(), "call from Bob connected");
        assertEquals("bob", ctx.getGroupChannel().getGroupChannelUserID());
    }
}
