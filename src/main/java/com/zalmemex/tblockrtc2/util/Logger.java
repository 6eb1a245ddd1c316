/*
 * Thin wrapper over android.util.Log that drops messages below a process-wide minimum level. The
 * level constants match Log's own priorities: VERBOSE 2, DEBUG 3, INFO 4, WARN 5, ERROR 6. Each
 * method returns Log's result when the message is written and 0 when it is suppressed.
 */
package com.zalmemex.tblockrtc2.util;

import android.util.Log;

public class Logger {
    public static int LOG_LEVEL_DEBUG = 3;

    public static int LOG_LEVEL_ERROR = 6;

    public static int LOG_LEVEL_INFO = 4;

    public static int LOG_LEVEL_NONE = 999;

    public static int LOG_LEVEL_VERBOSE = 2;

    public static int LOG_LEVEL_WARN = 5;

    /**
     * Defaults to 999, above every level, so all output stays off until setLogLevel is called.
     */
    private static int logLevel = LOG_LEVEL_NONE;

    public static int d(String message) {
        if (isDebugEnabled()) {
            return Log.d("", message);
        }
        return 0;
    }

    public static int d(String tag, String message) {
        if (isDebugEnabled()) {
            // The tag is also prefixed to the text, so a message reads as "tag : message".
            return Log.d(tag, String.valueOf(tag) + " : " + message);
        }
        return 0;
    }

    public static int e(String tag, String msg) {
        if (isErrorEnabled()) {
            return Log.e(tag, msg);
        }
        return 0;
    }

    public static int e(String tag, String msg, Throwable tr) {
        if (isErrorEnabled()) {
            return Log.e(tag, msg, tr);
        }
        return 0;
    }

    public static int i(String tag, String msg) {
        if (isInfoEnabled()) {
            return Log.i(tag, msg);
        }
        return 0;
    }

    public static boolean isDebugEnabled() {
        // A level is enabled when logLevel is at or below it; with logLevel 4, debug (4 <= 3) is
        // off and warn (4 <= 5) is on.
        return logLevel <= LOG_LEVEL_DEBUG;
    }

    public static boolean isErrorEnabled() {
        return logLevel <= LOG_LEVEL_ERROR;
    }

    public static boolean isInfoEnabled() {
        return logLevel <= LOG_LEVEL_INFO;
    }

    public static boolean isVerboseEnabled() {
        return logLevel <= LOG_LEVEL_VERBOSE;
    }

    public static boolean isWarnEnabled() {
        return logLevel <= LOG_LEVEL_WARN;
    }

    /**
     * Accepts any int; passing LOG_LEVEL_VERBOSE enables every method and LOG_LEVEL_NONE disables
     * them all.
     */
    public static void setLogLevel(int level) {
        logLevel = level;
    }

    public static int v(String tag, String msg) {
        if (isVerboseEnabled()) {
            return Log.v(tag, msg);
        }
        return 0;
    }

    public static int w(String tag, String msg) {
        if (isWarnEnabled()) {
            return Log.w(tag, msg);
        }
        return 0;
    }

    public static int w(String tag, String msg, Throwable tr) {
        if (isWarnEnabled()) {
            return Log.w(tag, msg, tr);
        }
        return 0;
    }
}
