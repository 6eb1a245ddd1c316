/*
 * Actions the web page requests and channel events pushed to it, implemented by the option WebView
 * activity.
 */
package com.zalmemex.airptt.activity

interface OptionWebviewInterface {
    fun lockOrUnlockPress()

    fun closeView()

    fun onAppEventChannelConnected(chId: String?)

    fun onAppEventChannelDisconnected(chId: String?)

    fun onAppEventLocked(chId: String?)

    fun onAppEventUnlocked(chId: String?)
}
