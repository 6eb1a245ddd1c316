package com.zalmemex.airptt.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.zalmemex.airptt.AppStart;
import com.zalmemex.airptt.client.wtConst;
import com.zalmemex.airptt.popup.CommonPopup;
import com.zalmemex.airptt.service.PlayerService;
import com.zalmemex.stub.ptt.PttStandInServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import jp.co.nesic.skytransceiver2.R;

/** Provisioning: the logos the gateway names are downloaded and shown; a required newer version opens the upgrade prompt. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // as the host runs the app
public class ProvisionTest {
    private PttStandInServer server;

    @After
    public void stopServer() {
        server.close();
    }

    @Test
    public void logosAreSavedAndShownOnTheMainAndLoginScreens() throws Exception {
        server = AppRun.server();
        AppStart host = AppRun.launch();
        host.login("alice", "alice123", "127.0.0.1");
        File title = new File(PlayerService.DIR_UUID, wtConst.TITLE_LOGO_NAME);
        File app = new File(PlayerService.DIR_UUID, wtConst.APP_LOGO_NAME);
        AppRun.await(host, () -> title.exists() && app.exists(), "logos saved");
        // Byte-for-byte equality with the stub files shows that the logos were saved unchanged.
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/pttserver/title-logo.png")), Files.readAllBytes(title.toPath()));
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/pttserver/app-logo.png")), Files.readAllBytes(app.toPath()));
        // Waits until the title logo view holds a bitmap 120 pixels wide; width() gives -1 while
        // no bitmap is set.
        AppRun.await(host, () -> width(host, R.id.ptt_top_logo) == 120, "title logo shown");

        host.current.findViewById(R.id.btn_save).performClick(); // log out
        host.run(500);
        host.current.findViewById(R.id.btn_ok).performClick();
        AppRun.await(host, () -> host.current instanceof login, "login screen");
        // The login screen's logo view must hold a bitmap 48 pixels wide at this point.
        assertEquals(48, width(host, R.id.iv_logo));

        host.login("alice", "alice123", "127.0.0.1"); // the cached logos
        AppRun.await(host, () -> host.current instanceof NewWalkieTalkie && width(host, R.id.ptt_top_logo) == 120, "title logo shown again");
    }

    @Test
    public void aRequiredNewerVersionOpensTheUpgradePrompt() throws Exception {
        server = AppRun.server("provision.MinAppVersion.android=must,99.0.0");
        AppStart host = AppRun.launch();
        host.login("alice", "alice123", "127.0.0.1");
        AppRun.await(host, () -> host.current instanceof CommonPopup, "upgrade prompt");
        assertEquals(11, host.current.getIntent().getBundleExtra(wtConst.BUNDLE).getInt(wtConst.POPUP_TYPE));
    }

    /** The width of the bitmap an image view of the front screen shows, or -1. */
    private static int width(AppStart host, int id) {
        Drawable d = ((ImageView) host.current.findViewById(id)).getDrawable();
        // Any drawable that is not a BitmapDrawable, null included, gives -1.
        return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap().getWidth() : -1;
    }
}
