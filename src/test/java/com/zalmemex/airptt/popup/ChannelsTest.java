package com.zalmemex.airptt.popup;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.zalmemex.airptt.AppStart;
import com.zalmemex.airptt.activity.NewWalkieTalkie;
import com.zalmemex.airptt.core.PTTContext;
import com.zalmemex.airptt.core.PTTContextManager;
import com.zalmemex.airptt.member.AppRun;
import com.zalmemex.stub.ptt.PttStandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.co.nesic.skytransceiver2.R;

/** The channel list of the main screen and switching to another channel. */
@RunWith(RobolectricTestRunner.class)
public class ChannelsTest {
    private PttStandInServer server;
    private AppStart host;

    @Before
    public void setUp() throws Exception {
        server = AppRun.server();
        host = AppRun.login("alice", "alice123");
    }

    @After
    public void tearDown() {
        server.close();
    }

    /** Opens the channel list from the main screen and picks the row whose label ends with this name. */
    private void pick(String name) throws Exception {
        NewWalkieTalkie main = NewWalkieTalkie.instance;
        main.findViewById(R.id.layout_channel_list).performClick();
        AppRun.await(host, () -> host.current instanceof CommonPopup, "channel list");
        host.show();
        ExpandableListView list = host.current.findViewById(R.id.list_channel);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView label = row.findViewById(R.id.text_group_name);
            if (label != null && label.getText().toString().endsWith(name)) row.performClick();
        }
        AppRun.await(host, () -> !(host.current instanceof CommonPopup), "channel list closed");
    }

    @Test
    public void switchingToThePrivateChannelAsksItsPasswordAndJoinsIt() throws Exception {
        PTTContext ctx = PTTContextManager.getInstance().getCurrentPTTContext();
        pick("Private");
        AppRun.await(host, () -> host.current instanceof TwoButtonEditPopup, "password asked");
        host.show();
        ((EditText) host.current.findViewById(R.id.edit_twobutton_content)).setText("secret");
        host.current.findViewById(R.id.btn_ok).performClick();
        AppRun.await(host, () -> host.current == NewWalkieTalkie.instance, "main screen again");
        AppRun.await(host, () -> "ch2".equals(ctx.joinedChannelId), "private channel joined");
        host.show();
        assertEquals("Private", ctx.joinedChannelName);
    }
}
