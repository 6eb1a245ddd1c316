/*
 * Keeps one process-wide Locale chosen by setLocale and applies it to any Context passed to wrap,
 * returning the Context unchanged until a language has been set.
 */
package com.zalmemex.airptt.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;

import java.util.Locale;

public class LocaleHelper {

    static Locale locale = null;

    public static void setLocale(String language) {
        // Only records the language; it takes effect on Contexts created by later wrap calls.
        locale = new Locale(language);
    }

    @SuppressLint("NewApi")
    public static Context wrap(Context context) {

        if(locale == null) {
            return context;
        }

        Configuration configuration = context.getResources().getConfiguration();
        configuration.setLocale(locale);
        return context.createConfigurationContext(configuration);
    }
}
