package com.zalmemex.airptt.member;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.zalmemex.airptt.AppStart;
import com.zalmemex.airptt.client.wtConst;
import com.zalmemex.airptt.core.PTTContextManager;
import com.zalmemex.stub.ptt.PttStandInServer;

import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

/** Shared set-up of the app tests here: the stand-in server, the app started from its launcher and logged in. */
public final class AppRun {
    private AppRun() {
    }

    /** The stand-in server on free ports, the app's gateway port pointed at it. */
    public static PttStandInServer server() throws Exception {
        PttStandInServer server = PttStandInServer.start(Paths.get("stubs/pttserver/pttserver.properties"), 0, 0);
        wtConst.GW_HTTP_PORT = server.httpPort();
        return server;
    }

    /** The app from its launcher, logged in as this user, once it has joined its channel. */
    public static AppStart login(String user, String password) throws Exception {
        AppStart host = new AppStart();
        host.launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        host.login(user, password, "127.0.0.1");
        await(host, () -> !PTTContextManager.getInstance().getCurrentPTTContext().joinedChannelId.isEmpty(), "channel joined");
        return host;
    }

    /** Hands the finished front popup's result to the activity that asked for it, which comes to the front. */
    public static void back(AppStart host, Activity asker) {
        Activity popup = host.current;
        shadowOf(asker).receiveResult(popup.getIntent(), shadowOf(popup).getResultCode(), shadowOf(popup).getResultIntent());
        host.current = asker;
    }

    /** Runs the app until the condition holds (at most 20 s). */
    public static void await(AppStart host, BooleanSupplier condition, String what) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("not reached: " + what);
            host.run(100);
        }
    }
}
