/*
 * Logs in, then works the settings screen and the logout confirmation through click(). That helper
 * presses a view of the front activity, lets the app run for half a second and returns whatever
 * activity is then in front. Turning GPS on needs a ConfirmPopup to be accepted and shows the
 * location detail settings. The setting must survive logout, stopping the service and a fresh
 * launch, while cancelling either confirmation must leave the setting and the main screen as they
 * were.
 */
package com.zalmemex.airptt.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.zalmemex.airptt.AppStart;
import com.zalmemex.airptt.popup.CommonPopup;
import com.zalmemex.airptt.popup.ConfirmPopup;
import com.zalmemex.airptt.popup.ExitPopup;
import com.zalmemex.airptt.service.PlayerService;
import com.zalmemex.stub.ptt.PttStandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.co.nesic.skytransceiver2.R;

/** Settings: a setting changed in the settings screen stays after a restart; logout goes back to the login screen. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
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
    public void gpsTurnedOnIsKeptAfterLogoutAndRestart() throws Exception {
        AppStart host = AppRun.launch();
        host.login("alice", "alice123", "127.0.0.1");
        AppRun.awaitJoined(host);
        Activity settings = click(host, R.id.btn_setting);
        // The location detail settings stay hidden while GPS is off.
        assertEquals(View.GONE, settings.findViewById(R.id.layout_location_detail_setting).getVisibility());
        Activity confirm = click(host, R.id.btn_gps_on);
        assertTrue(String.valueOf(confirm), confirm instanceof ConfirmPopup);
        click(host, R.id.btn_ok);
        assertEquals(View.VISIBLE, settings.findViewById(R.id.layout_location_detail_setting).getVisibility());
        click(host, R.id.btn_close);

        // btn_save on the main screen logs out through an ExitPopup; the result of the click is
        // used only as the assertion message.
        assertTrue(String.valueOf(click(host, R.id.btn_save)), host.current instanceof ExitPopup);
        click(host, R.id.btn_ok);
        AppRun.await(host, () -> host.current instanceof login, "login screen");

        // Stops the service of the first run before the new launch and login.
        AppRun.stopService(host);
        PlayerService.isGpsOn = false; // a new process starts with the field's initial value
        AppStart again = AppRun.launch();
        again.login("alice", "alice123", "127.0.0.1");
        AppRun.awaitJoined(again);
        settings = click(again, R.id.btn_setting);
        assertTrue(String.valueOf(settings), settings instanceof CommonPopup);
        // Visible at once even though the field was reset, so GPS on was read back from what the
        // app stored.
        assertEquals(View.VISIBLE, settings.findViewById(R.id.layout_location_detail_setting).getVisibility());
    }

    @Test
    public void cancelledConfirmationsChangeNothing() throws Exception {
        AppStart host = AppRun.launch();
        host.login("alice", "alice123", "127.0.0.1");
        AppRun.awaitJoined(host);
        // Kept so that the end of the test can check that this same main activity is still in
        // front and not finishing.
        Activity main = host.current;
        Activity settings = click(host, R.id.btn_setting);
        click(host, R.id.btn_gps_on);
        click(host, R.id.btn_cancel);
        assertEquals(View.GONE, settings.findViewById(R.id.layout_location_detail_setting).getVisibility());
        click(host, R.id.btn_close);

        click(host, R.id.btn_save);
        click(host, R.id.btn_cancel);
        // A full second, longer than click()'s wait, so that a logout that went ahead would have
        // had time to leave the main screen.
        host.run(1000);
        assertTrue(String.valueOf(host.current), host.current == main && !main.isFinishing());
        assertTrue(AppRun.screen(host), AppRun.screen(host).contains("[Team][1]"));
    }

    /** Clicks a view of the front screen and returns the screen in front afterwards. */
    private static Activity click(AppStart host, int id) throws Exception {
        host.current.findViewById(id).performClick();
        host.run(500);
        return host.current;
    }
}
