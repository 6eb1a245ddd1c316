package com.zalmemex.airptt.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.zalmemex.airptt.AppStart;
import com.zalmemex.stub.ptt.PttStandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import jp.co.nesic.skytransceiver2.R;

/** Login: the login screen's button logs in at the stand-in server, or tells why it did not. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    /**
     * Made new before each test and closed after it, so no test sees another test's server state.
     */
    private PttStandInServer server;

    @Before
    public void startServer() throws Exception {
        server = AppRun.server();
    }

    @After
    public void stopServer() {
        server.close();
    }

    @Test
    public void rightPasswordReachesTheMainScreenWithTheChannelJoined() throws Exception {
        AppStart host = AppRun.launch();
        host.login("alice", "alice123", "127.0.0.1");
        AppRun.awaitJoined(host);
        assertTrue(String.valueOf(host.current), host.current instanceof NewWalkieTalkie);
        // Alice is the only member joined here, so the member count shown next to the channel name
        // is 1.
        AppRun.await(host, () -> AppRun.screen(host).contains("[Team][1]"), "channel name and member count shown");
    }

    @Test
    public void wrongPasswordShowsTheAuthFailMessageAndTheLoginScreen() throws Exception {
        AppStart host = AppRun.launch();
        host.login("alice", "wrong", "127.0.0.1");
        String authFail = RuntimeEnvironment.getApplication().getString(R.string.err_auth_fail);
        AppRun.await(host, () -> authFail.equals(ShadowToast.getTextOfLatestToast()), "auth-fail message");
        AppRun.await(host, () -> host.current instanceof login, "login screen");
    }

    @Test
    public void aPasswordCorrectedAfterServerNotFoundIsTheOneSent() throws Exception {
        AppStart host = AppRun.launch();
        host.login("alice", "wrong", "");
        String notFound = RuntimeEnvironment.getApplication().getString(R.string.err_not_find_server);
        // No await here: with no address, the not-found message is already the latest toast when
        // login returns.
        assertEquals(notFound, ShadowToast.getTextOfLatestToast());
        // The second attempt must send alice123, not the earlier wrong password, for the join
        // below to succeed.
        host.login("alice", "alice123", "127.0.0.1");
        AppRun.awaitJoined(host);
        assertTrue(String.valueOf(host.current), host.current instanceof NewWalkieTalkie);
    }

    @Test
    public void loginNeedsIdPasswordAndAReachableServer() throws Exception {
        AppStart host = AppRun.launch();
        ((EditText) host.current.findViewById(R.id.edit_id)).setText("alice");
        // With only the id filled in, the OK button stays disabled; filling in the password
        // enables it.
        assertFalse(host.current.findViewById(R.id.btn_ok).isEnabled());
        ((EditText) host.current.findViewById(R.id.edit_passwd)).setText("alice123");
        assertTrue(host.current.findViewById(R.id.btn_ok).isEnabled());

        String notFound = RuntimeEnvironment.getApplication().getString(R.string.err_not_find_server);
        host.login("alice", "alice123", ""); // no address and no domain in the id
        assertEquals(notFound, ShadowToast.getTextOfLatestToast());
        assertTrue(String.valueOf(host.current), host.current instanceof login);
        assertTrue(String.valueOf(host.current), !host.current.isFinishing());

        // Clears the earlier not-found toast, so the wait below can only pass on a new one.
        ShadowToast.reset();
        // With the server closed the address no longer answers, which must show the same not-found
        // message, this time only after the attempt has run.
        server.close();
        host.login("alice", "alice123", "127.0.0.1");
        AppRun.await(host, () -> notFound.equals(ShadowToast.getTextOfLatestToast()), "server-not-found message");
        AppRun.await(host, () -> host.current instanceof login, "login screen");
    }
}
