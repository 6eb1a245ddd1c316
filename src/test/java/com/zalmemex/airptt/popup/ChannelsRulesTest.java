package com.zalmemex.airptt.popup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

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
import org.robolectric.shadows.ShadowToast;

import jp.co.nesic.skytransceiver2.R;

/** What switching channels rests on: the list leaves out the joined channel, OTP channels, the password popup's cancel and a wrong password. */
@RunWith(RobolectricTestRunner.class)
public class ChannelsRulesTest {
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

    /** Opens the channel list and picks the row ending with this name; returns the list's labels. */
    private String pick(String name) throws Exception {
        NewWalkieTalkie main = NewWalkieTalkie.instance;
        main.findViewById(R.id.layout_channel_list).performClick();
        AppRun.await(host, () -> host.current instanceof CommonPopup, "channel list");
        ExpandableListView list = host.current.findViewById(R.id.list_channel);
        StringBuilder labels = new StringBuilder();
        View chosen = null;
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView label = list.getChildAt(i).findViewById(R.id.text_group_name);
            if (label == null) continue;
            labels.append('[').append(label.getText()).append(']');
            if (label.getText().toString().endsWith(name)) chosen = list.getChildAt(i);
        }
        chosen.performClick();
        AppRun.await(host, () -> !(host.current instanceof CommonPopup), "channel list closed");
        return labels.toString();
    }

    private void password(String text) throws Exception {
        AppRun.await(host, () -> host.current instanceof TwoButtonEditPopup, "password asked");
        if (text == null) {
            host.current.findViewById(R.id.btn_cancel).performClick();
        } else {
            ((EditText) host.current.findViewById(R.id.edit_twobutton_content)).setText(text);
            host.current.findViewById(R.id.btn_ok).performClick();
        }
        AppRun.await(host, () -> host.current == NewWalkieTalkie.instance, "main screen again");
    }

    @Test
    public void otpChannelCancelledAndWrongPasswords() throws Exception {
        PTTContext ctx = PTTContextManager.getInstance().getCurrentPTTContext();
        // the joined channel is not offered; an OTP channel is joined with the one-time password the gateway issues
        assertEquals("[2. Private][3. OTP]", pick("OTP"));
        AppRun.await(host, () -> "ch3".equals(ctx.joinedChannelId), "OTP channel joined");

        // cancelling the password joins nothing
        assertEquals("[1. Team][2. Private]", pick("Private"));
        password(null);
        host.run(2000);
        assertNotEquals("ch2", ctx.joinedChannelId);

        // a wrong password is refused by the server: the app says so and does not retry
        pick("Private");
        password("wrong");
        AppRun.await(host, () -> "The server refused the login.".equals(ShadowToast.getTextOfLatestToast()), "refusal shown");
        host.run(3000);
        assertNotEquals("ch2", ctx.joinedChannelId);
        assertFalse(ctx.isRetry());
    }
}
