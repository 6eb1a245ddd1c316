package com.zalmemex.airptt.br;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;

import com.zalmemex.airptt.AppStart;
import com.zalmemex.airptt.activity.AppRun;
import com.zalmemex.airptt.activity.NewWalkieTalkie;
import com.zalmemex.airptt.core.PTTContextManager;
import com.zalmemex.airptt.service.PlayerService;
import com.zalmemex.stub.ptt.PttStandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import jp.co.nesic.skytransceiver2.R;

/** Boot: BOOT_COMPLETED starts the service, which logs in again when auto-login is saved. */
@RunWith(RobolectricTestRunner.class)
public class BootTest {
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
    public void bootStartsTheServiceWhichJoinsTheLastChannel() throws Exception {
        // an earlier session, logged in with "log in automatically" on
        AppStart host = AppRun.launch();
        ((CheckBox) host.current.findViewById(R.id.check_auto_login)).setChecked(true);
        host.login("alice", "alice123", "127.0.0.1");
        AppRun.awaitJoined(host);
        powerOff(host);

        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        Intent start = shadowOf(app).getNextStartedService();
        assertTrue(String.valueOf(start), start.getBooleanExtra("BOOT_COMPLETE", false));
        PlayerService service = Robolectric.buildService(PlayerService.class, start).create().startCommand(0, 1).get();
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        AppRun.awaitJoined(host);
        assertEquals("ch1", PTTContextManager.getInstance().getCurrentPTTContext().joinedChannelId);
    }

    @Test
    public void withBootModeOffBootStartsNothing() {
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("WalkieTalkie_DATA", 0).edit().putBoolean("BOOT_MODE", false).commit();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedService());
    }

    /**
     * The device goes off: the process ends with what the app has stored, and the next one starts
     * without the old one's objects. Its sessions end (the app stores that as "not connected", which
     * a killed process never gets to do, so the stored files are put back).
     */
    private static void powerOff(AppStart host) throws Exception {
        File files = RuntimeEnvironment.getApplication().getFilesDir();
        Map<File, byte[]> stored = new HashMap<>();
        for (File f : files.listFiles()) {
            if (f.isFile()) stored.put(f, Files.readAllBytes(f.toPath()));
        }
        PTTContextManager.getInstance().requestPlayerStopAll();
        host.run(1000);
        for (Map.Entry<File, byte[]> e : stored.entrySet()) Files.write(e.getKey().toPath(), e.getValue());
        ReflectionHelpers.setStaticField(PTTContextManager.class, "instance", null);
        NewWalkieTalkie.instance = null;
        PlayerService.instance = null;
    }
}
