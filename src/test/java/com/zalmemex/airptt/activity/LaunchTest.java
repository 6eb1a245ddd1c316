package com.zalmemex.airptt.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.zalmemex.airptt.AppStart;
import com.zalmemex.airptt.core.PTTStaticFunction;
import com.zalmemex.airptt.popup.ExitPopup;
import com.zalmemex.stub.ptt.PttStandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import jp.co.nesic.skytransceiver2.R;

/** Launch: IntroActivity routes to the login screen, or with auto-login saved to the main screen. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    /**
     * Started before each test and closed after it, so each test gets a fresh server with only the
     * sample data.
     */
    private PttStandInServer server;

    @Before
    public void startServer() throws Exception {
        // Also points the app's gateway HTTP port at this server, which the logins below connect
        // to.
        server = AppRun.server();
    }

    @After
    public void stopServer() {
        server.close();
    }

    @Test
    public void withNoSavedLoginTheLoginScreenOpens() throws Exception {
        // Nothing is saved in the preferences, so launch stops on the login screen; the message
        // names the screen actually reached.
        AppStart host = AppRun.launch();
        assertTrue(String.valueOf(host.current), host.current instanceof login);
    }

    @Test
    public void withAutoLoginSavedTheMainScreenOpensAndJoins() throws Exception {
        // what an earlier login with "log in automatically" left (a first start wipes older data)
        RuntimeEnvironment.getApplication().getSharedPreferences("WalkieTalkie_DATA", 0).edit()
                .putInt("DATA_FORMAT_VERSION", 2)
                .putString("tmp_userId", "alice").putString("tmp_userIP", "127.0.0.1")
                .putBoolean("tmp_LOAD_LOGIN_AUTO_CHECK", true).putBoolean("tmp_LOAD_LOGIN_PW_SAVE_CHECK", true)
                .putString("LOAD_LOGIN_RAW_PASSWORD", "alice123").commit();
        // With these preferences the app logs in by itself; awaitJoined fails after 20 s if the
        // channel is never joined.
        AppStart host = AppRun.launch();
        AppRun.awaitJoined(host);
        assertTrue(String.valueOf(host.current), host.current instanceof NewWalkieTalkie);
        AppRun.await(host, () -> AppRun.screen(host).contains("[Team][1]"), "channel name and member count shown");
    }

    @Test
    public void aLauncherHandingAnotherUserToTheRunningMainScreenAsksAndLogsThatUserIn() throws Exception {
        AppStart host = AppRun.launch();
        host.login("alice", "alice123", "127.0.0.1");
        AppRun.awaitJoined(host);
        NewWalkieTalkie main = (NewWalkieTalkie) host.current;
        // The same host launches again, so this intent goes through AppStart's reuse rules while
        // the main screen is still open.
        host.launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .putExtra("UserId", "bob").putExtra("UserHashPwd", PTTStaticFunction.getEncryptPassword("bob123"))
                .putExtra("ServerAddress", "127.0.0.1").putExtra("LauncherAppName", "Launcher"));
        AppRun.await(host, () -> host.current instanceof ExitPopup, "user change asked");
        // Pressing OK in the popup confirms the change of user.
        host.current.findViewById(R.id.btn_ok).performClick();
        AppRun.await(host, () -> AppRun.screen(host).contains("[Bob][1][Team]"), "Bob logged in on his channel");
        // The same instance: the main screen took the new user without being built again.
        assertTrue(String.valueOf(host.current), host.current == main);
    }

    @Test
    public void theStartWaitsForEveryPermissionAndADenialClosesIt() throws Exception {
        // Built straight with Robolectric, skipping AppStart.launch, so the permissions are not
        // granted in advance and IntroActivity asks for them.
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        ShadowActivity.PermissionsRequest asked = shadowOf(intro).getLastRequestedPermission();
        assertEquals(1, asked.requestCode);
        shadowOf(intro).getNextStartedActivity(); // the permission dialog
        // A fresh int array holds zeros, which is PERMISSION_GRANTED, so only the last entry needs
        // setting.
        int[] results = new int[asked.requestedPermissions.length]; // all granted but the last
        results[results.length - 1] = PackageManager.PERMISSION_DENIED;
        intro.onRequestPermissionsResult(1, asked.requestedPermissions, results);
        assertEquals(intro.getString(R.string.err_permission_not_agree), ShadowToast.getTextOfLatestToast());
        // The close comes between 2.9 s and 3.1 s after the denial: the activity is not finishing
        // at 2900 ms but is after 200 ms more.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertFalse(intro.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(intro.isFinishing());
        // With the dialog already taken, no other screen was started, so a denial leads only to
        // closing.
        assertNull(shadowOf(intro).getNextStartedActivity());
    }
}
