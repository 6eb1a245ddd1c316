package com.zalmemex.airptt.popup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static com.zalmemex.airptt.popup.ChannelsTest.password;
import static com.zalmemex.airptt.popup.ChannelsTest.pick;

import com.zalmemex.airptt.AppStart;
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

    @Test
    public void otpChannelCancelledAndWrongPasswords() throws Exception {
        PTTContext ctx = PTTContextManager.getInstance().getCurrentPTTContext();
        // the joined channel is not offered; an OTP channel is joined with the one-time password the gateway issues
        assertEquals("[2. Private][3. OTP]", pick(host, "OTP"));
        AppRun.await(host, () -> "ch3".equals(ctx.joinedChannelId), "OTP channel joined");

        // cancelling the password joins nothing
        assertEquals("[1. Team][2. Private]", pick(host, "Private"));
        password(host, null);
        host.run(2000);
        assertNotEquals("ch2", ctx.joinedChannelId);

        // a wrong password is refused by the server: the app says so and does not retry
        pick(host, "Private");
        password(host, "wrong");
        AppRun.await(host, () -> "The server refused the login.".equals(ShadowToast.getTextOfLatestToast()), "refusal shown");
        host.run(3000);
        assertNotEquals("ch2", ctx.joinedChannelId);
        assertFalse(ctx.isRetry());
    }
}
