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

    /** Opens the channel list from the main screen and picks the row whose label ends with this name; returns the list's labels. */
    static String pick(AppStart host, String name) throws Exception {
        // The list is opened from the live main activity, whatever screen host.current currently
        // shows.
        NewWalkieTalkie main = NewWalkieTalkie.instance;
        main.findViewById(R.id.layout_channel_list).performClick();
        AppRun.await(host, () -> host.current instanceof CommonPopup, "channel list");
        host.show();
        ExpandableListView list = host.current.findViewById(R.id.list_channel);
        StringBuilder labels = new StringBuilder();
        View chosen = null;
        // Only the views the ExpandableListView has created are visited, and child rows, which
        // lack text_group_name, are skipped.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView label = list.getChildAt(i).findViewById(R.id.text_group_name);
            if (label == null) continue;
            labels.append('[').append(label.getText()).append(']');
            // endsWith lets a bare name such as "Private" match a numbered label such as "2.
            // Private". When several rows match, the last one wins.
            if (label.getText().toString().endsWith(name)) chosen = list.getChildAt(i);
        }
        // When no label matches, chosen is still null here and the test fails with a
        // NullPointerException.
        chosen.performClick();
        AppRun.await(host, () -> !(host.current instanceof CommonPopup), "channel list closed");
        // Labels come in list order, for example "[1. Team][2. Private]" once ch3 is joined and so
        // left out.
        return labels.toString();
    }

    /** Answers the channel password popup with this text, or cancels it for null, and waits for the main screen. */
    static void password(AppStart host, String text) throws Exception {
        AppRun.await(host, () -> host.current instanceof TwoButtonEditPopup, "password asked");
        host.show();
        // null means cancel, so nothing is typed into the field.
        if (text == null) {
            host.current.findViewById(R.id.btn_cancel).performClick();
        } else {
            ((EditText) host.current.findViewById(R.id.edit_twobutton_content)).setText(text);
            host.current.findViewById(R.id.btn_ok).performClick();
        }
        // Both buttons must lead back to the main screen before the caller checks the joined
        // channel.
        AppRun.await(host, () -> host.current == NewWalkieTalkie.instance, "main screen again");
    }

    @Test
    public void switchingToThePrivateChannelAsksItsPasswordAndJoinsIt() throws Exception {
        PTTContext ctx = PTTContextManager.getInstance().getCurrentPTTContext();
        pick(host, "Private");
        password(host, "secret");
        // The join finishes asynchronously, so the test waits for the id before checking the name.
        AppRun.await(host, () -> "ch2".equals(ctx.joinedChannelId), "private channel joined");
        host.show();
        assertEquals("Private", ctx.joinedChannelName);
    }
}
