package com.zalmemex.airptt.member;

import com.zalmemex.airptt.AppStart;
import com.zalmemex.stub.ptt.PttStandInServer;

import java.util.function.BooleanSupplier;

/** Shared set-up of the app tests here, on the activity tests' own (com.zalmemex.airptt.activity.AppRun). */
public final class AppRun {
    private AppRun() {
    }

    /** The stand-in server on free ports, the app's gateway port pointed at it. */
    public static PttStandInServer server() throws Exception {
        return com.zalmemex.airptt.activity.AppRun.server();
    }

    /** The app from its launcher, logged in as this user, once it has joined its channel. */
    public static AppStart login(String user, String password) throws Exception {
        AppStart host = com.zalmemex.airptt.activity.AppRun.launch();
        host.login(user, password, "127.0.0.1");
        com.zalmemex.airptt.activity.AppRun.awaitJoined(host);
        return host;
    }

    public static void await(AppStart host, BooleanSupplier condition, String what) throws Exception {
        com.zalmemex.airptt.activity.AppRun.await(host, condition, what);
    }
}
