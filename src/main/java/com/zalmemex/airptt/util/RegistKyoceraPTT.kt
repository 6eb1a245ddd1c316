/*
 * Registers the receiver at most once per process. The synchronized null check on the stored
 * receiver turns repeat calls into no-ops, and registration is made on the application context,
 * not the caller's.
 */
package com.zalmemex.airptt.util

import android.content.Context
import android.content.IntentFilter
import android.os.Build
import com.zalmemex.airptt.br.PTTKeyEventReceiver

/**
 * Registers PTTKeyEventReceiver for the PTT key broadcast of Kyocera handsets, for the life of
 * the process (on the application context).
 */
class RegistKyoceraPTT {
    companion object {
        private var receiver: PTTKeyEventReceiver? = null

        @Synchronized
        fun RegistKyoceraPTT(context: Context) {
            if (receiver != null) return
            // Falls back to the given context when it has no application context.
            val appContext = context.applicationContext ?: context
            val filter = IntentFilter(PTTKeyEventReceiver.ACTION_KYOCERA_PTT_BUTTON)
            val newReceiver = PTTKeyEventReceiver()
            // From API 33 the flag overload marks the receiver exported, so broadcasts sent by
            // other apps reach it.
            if (Build.VERSION.SDK_INT >= 33) {
                appContext.registerReceiver(newReceiver, filter, Context.RECEIVER_EXPORTED)
            } else {
                appContext.registerReceiver(newReceiver, filter)
            }
            // Stored only after registerReceiver returns, so a call that throws leaves it null and
            // a later call tries again.
            receiver = newReceiver
            FileLogger.write("OS", "RegistKyoceraPTT()", "registerReceiver", PTTKeyEventReceiver.ACTION_KYOCERA_PTT_BUTTON)
        }
    }
}
