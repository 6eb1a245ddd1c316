/*
 * Checks the option web page that the server's company property points at. After login the options
 * row must be visible, and clicking it must open OptionWebview. The page URL has to carry the
 * channel lists and the user as form-encoded query parameters. The page's skytra JavaScript
 * interface is then called as the page itself would call it, and the app must answer lock presses
 * by loading javascript: URLs that call the page's handlers.
 */
package com.zalmemex.airptt.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;

import com.zalmemex.airptt.AppStart;
import com.zalmemex.stub.ptt.PttStandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import jp.co.nesic.skytransceiver2.R;

/** Option page: the company's option page opens with the channel lists and follows the floor. */
@RunWith(RobolectricTestRunner.class)
public class OptionPageTest {
    private static final String PAGE = "http://127.0.0.1:1/option.html";
    private PttStandInServer server;

    @Before
    public void startServer() throws Exception {
        // Passes the server a property line that sets the option page address to PAGE.
        server = AppRun.server("company.property.option.ptt.optionLinkUrl=" + PAGE);
    }

    @After
    public void stopServer() {
        server.close();
    }

    @Test
    public void optionPageGetsTheChannelListsAndTheLockEvents() throws Exception {
        AppStart host = AppRun.launch();
        host.login("alice", "alice123", "127.0.0.1");
        AppRun.awaitJoined(host);
        assertEquals(View.VISIBLE, host.current.findViewById(R.id.layout_options).getVisibility());
        host.current.findViewById(R.id.layout_options).performClick();
        host.run(500);
        assertTrue(String.valueOf(host.current), host.current instanceof OptionWebview);
        ShadowWebView page = shadowOf((WebView) host.current.findViewById(R.id.view_option));
        // The comma is encoded as %2C, so ch1,ch2,ch3 becomes ch1%2Cch2%2Cch3; only ch1 is listed
        // as connected.
        assertEquals(PAGE + "?channelList=ch1%2Cch2%2Cch3&connectedChannelList=ch1&userId=alice&userName=Alice",
                page.getLastLoadedUrl());

        OptionWebview.ResponseWebInterface skytra = (OptionWebview.ResponseWebInterface) page.getJavascriptInterface("skytra");
        // The first press locks ch1 and the second unlocks it; each change reaches the page as the
        // last loaded javascript: URL.
        skytra.lockOrUnlockPress();
        AppRun.await(host, () -> "javascript:(function(){onAppEventLocked(ch1);})()".equals(page.getLastLoadedUrl()), "locked event");
        skytra.lockOrUnlockPress();
        AppRun.await(host, () -> "javascript:(function(){onAppEventUnlocked(ch1);})()".equals(page.getLastLoadedUrl()), "unlocked event");
        skytra.closeView();
        // closeView finishes the option screen.
        assertTrue(host.current.isFinishing());
    }

    @Test
    public void optionPageOpensForAUserNameWithAPercentSign() throws Exception {
        server.close();
        // Restarts the server so that alice's name carries both a space and a percent sign.
        server = AppRun.server("company.property.option.ptt.optionLinkUrl=" + PAGE, "user.alice.name=Alice 50%");
        AppStart host = AppRun.launch();
        host.login("alice", "alice123", "127.0.0.1");
        AppRun.awaitJoined(host);
        host.current.findViewById(R.id.layout_options).performClick();
        host.run(500);
        assertTrue(String.valueOf(host.current), host.current instanceof OptionWebview);
        ShadowWebView page = shadowOf((WebView) host.current.findViewById(R.id.view_option));
        // Form encoding turns the space into + and % into %25, so Alice 50% is sent as
        // Alice+50%25.
        assertTrue(page.getLastLoadedUrl(), page.getLastLoadedUrl().endsWith("&userName=Alice+50%25"));
    }
}
