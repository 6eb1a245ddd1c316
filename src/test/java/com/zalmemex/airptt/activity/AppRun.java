package com.zalmemex.airptt.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalmemex.airptt.AppStart;
import com.zalmemex.airptt.client.wtConst;
import com.zalmemex.airptt.core.PTTContextManager;
import com.zalmemex.stub.ptt.PttStandInServer;

import org.robolectric.RuntimeEnvironment;

import java.io.FileInputStream;
import java.util.Properties;
import java.util.function.BooleanSupplier;

/** Shared by the app job tests here: the stand-in server, the host, and what a screen shows. */
public final class AppRun {
    private AppRun() {
    }

    /** The stand-in server with its sample data plus the given "key=value" lines; the app's gateway port points at it. */
    public static PttStandInServer server(String... extra) throws Exception {
        Properties p = new Properties();
        try (FileInputStream in = new FileInputStream("stubs/pttserver/pttserver.properties")) {
            p.load(in);
        }
        for (String e : extra) {
            p.setProperty(e.substring(0, e.indexOf('=')), e.substring(e.indexOf('=') + 1));
        }
        PttStandInServer s = PttStandInServer.start(p, 0, 0);
        wtConst.GW_HTTP_PORT = s.httpPort();
        return s;
    }

    public static AppStart launch() throws Exception {
        AppStart host = new AppStart();
        host.launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        return host;
    }

    /** Runs the app until the condition holds (at most 20 s). */
    public static void await(AppStart host, BooleanSupplier condition, String what) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("not reached: " + what);
            host.run(100);
        }
    }

    /** Runs the app until its current channel is joined. */
    public static void awaitJoined(AppStart host) throws Exception {
        await(host, () -> !PTTContextManager.getInstance().getCurrentPTTContext().joinedChannelId.isEmpty(), "channel joined");
    }

    /** Destroys the service once the app has stopped it and nothing binds it any more, as Android does. */
    public static void stopService(AppStart host) {
        Application app = RuntimeEnvironment.getApplication();
        if (shadowOf(app).getNextStoppedService() != null && shadowOf(app).getBoundServiceConnections().isEmpty()) {
            host.service.onDestroy();
            host.service = null;
        }
    }

    /** The visible text of the front screen. */
    public static String screen(AppStart host) {
        StringBuilder text = new StringBuilder();
        collect(host.current.getWindow().getDecorView(), text);
        return text.toString();
    }

    private static void collect(View view, StringBuilder text) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) text.append('[').append(((TextView) view).getText()).append(']');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), text);
        }
    }
}
