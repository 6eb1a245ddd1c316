package com.zalmemex.airptt.member;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import com.zalmemex.airptt.AppStart;
import com.zalmemex.airptt.activity.NewWalkieTalkie;
import com.zalmemex.airptt.core.PTTContext;
import com.zalmemex.airptt.core.PTTContextManager;
import com.zalmemex.airptt.popup.ChannelMembersPopup;
import com.zalmemex.airptt.popup.ConfirmPopup;
import com.zalmemex.stub.ptt.PttStandInServer;

import java.nio.ByteBuffer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.co.nesic.skytransceiver2.R;

/** The member list of the joined channel and a 1:1 group call, with Bob as a second client. */
@RunWith(RobolectricTestRunner.class)
public class MembersTest {
    private PttStandInServer server;
    private AppStart host;
    private ChannelPeer bob;

    @Before
    public void setUp() throws Exception {
        server = AppRun.server();
        host = AppRun.login("alice", "alice123");
        bob = new ChannelPeer(server.rtspPort(), "ch1").join("bob", "Bob");
        // Hands Bob's peer the app's run method, so the peer can advance the app.
        bob.pump = host::run;
        // Lets the app process Bob's arrival before any test step runs.
        host.run(1500);
    }

    @After
    public void tearDown() throws Exception {
        // Null when setUp failed before Bob joined, so only the server is closed.
        if (bob != null) bob.close();
        server.close();
    }

    @Test
    public void memberListShowsBothAndAGroupCallIsSetUpAndEnded() throws Exception {
        host.current.findViewById(R.id.layout_member_list).performClick();
        AppRun.await(host, () -> host.current instanceof ChannelMembersPopup
                && ((ListView) host.current.findViewById(R.id.listview_members)).getAdapter().getCount() == 2, "both members listed");
        ChannelMembersPopup popup = (ChannelMembersPopup) host.current;
        host.show();
        ListView list = popup.findViewById(R.id.listview_members);
        // Row order is not fixed: row 0 is used when its MemberInfo is Bob, otherwise row 1.
        int bobRow = ((MemberInfo) list.getAdapter().getItem(0)).userId.equals("bob") ? 0 : 1;
        list.performItemClick(list, bobRow, 0);
        AppRun.await(host, () -> host.current instanceof ConfirmPopup, "invitation asked");
        host.current.findViewById(R.id.btn_ok).performClick();
        // Confirming returns to the same popup instance, not a new one.
        AppRun.await(host, () -> host.current == popup, "member list again");

        // The invitation body is three zero-terminated strings, the second naming the inviter,
        // followed by an int that Bob must echo in his answer.
        ByteBuffer invited = bob.expect(-123);
        ChannelPeer.str(invited);
        assertEquals("alice", ChannelPeer.str(invited));
        ChannelPeer.str(invited);
        int gsid = invited.getInt();
        bob.send(-122, ChannelPeer.body("alice", "bob", "Bob", gsid, 200, ""));
        // getInt(24) is an absolute read that ignores the buffer's position.
        assertEquals(2, bob.expect(-114).getInt(24));
        PTTContext ctx = PTTContextManager.getInstance().getCurrentPTTContext();
        AppRun.await(host, () -> ctx.getGroupChannel().isGroupChannelConnected() && !ctx.getGroupChannel().getGroupChannelConnecting(), "call connected");

        AppRun.await(host, () -> host.current == NewWalkieTalkie.instance, "main screen again");
        host.show();
        host.current.findViewById(R.id.img_dual_left).performClick();
        // The same message code as at connection, now carrying a string, the invitation's int, and
        // 3 in place of 2.
        ByteBuffer ended = bob.expect(-114);
        ChannelPeer.str(ended);
        assertEquals(gsid, ended.getInt());
        assertEquals(3, ended.getInt());
        AppRun.await(host, () -> !ctx.getGroupChannel().isGroupChannelConnected(), "call ended");
        host.show();
    }
}
