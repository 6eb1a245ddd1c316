/*
 * Shows a popup that loads a company-configured web page in a WebView, passing the user and
 * channel lists as query parameters. Channel events from PTTContextManager arrive as Handler
 * messages and go through the static mOptionWebviewInterface to the live activity. The activity
 * forwards each event to the page as a javascript: URL. The page calls back through the "skytra"
 * bridge, which also routes through that static reference. onCreate must register the handler and
 * set the reference, and onDestroy clears the reference only if it still points at this instance.
 */
package com.zalmemex.airptt.activity

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.util.Log
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import com.zalmemex.airptt.core.PTTContextManager
import com.zalmemex.airptt.popup.RootPopupActivity
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import jp.co.nesic.skytransceiver2.R

class OptionWebview : RootPopupActivity(), OptionWebviewInterface {
    /**
     * Assigned in onCreate; the event methods dereference it with !!, so they must not run before
     * onCreate.
     */
    var mWebView: WebView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.popup_option_web)
        mContext = this
        // Every manager lookup uses !!, so onCreate throws if the manager, server info or current
        // context is not yet set.
        val serverInfo = PTTContextManager.getInstance()!!.serverInfoPacket
        val userId = serverInfo!!.userId
        val localState = PTTContextManager.getInstance()!!.currentPTTContext
        val userName = localState!!.userName
        val chIdArray = PTTContextManager.getInstance()!!.channelIDs
        val connectChIdArray = PTTContextManager.getInstance()!!.connectedChannelIDs
        val pttContext = PTTContextManager.getInstance()!!.currentPTTContext
        val url = pttContext!!.getCompanyPropertyString("option.ptt.optionLinkUrl", "")

        Log.d(TAG, "userId : $userId, userName : $userName, chIds : $chIdArray, connectChIds : $connectChIdArray")

        //Set Popup Activity Handler
        PTTContextManager.getInstance()!!.setPopupHandler(OptionWebviewHandler())
        mWebView = findViewById<View>(R.id.view_option) as WebView
        // After every page load, the current channel id is pushed through the same path as a join
        // event, so the page starts in sync.
        mWebView!!.setWebViewClient(object: WebViewClient(){
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                Log.d(TAG, "onPageFinished chId : " + PTTContextManager.getInstance()!!.currentPTTContext!!.channelInfo.chId)
                onAppEventChannelConnected(PTTContextManager.getInstance()!!.currentPTTContext!!.channelInfo.chId)
            }
        })

        // Until this assignment, handler messages and page calls find no receiver and are dropped
        // by their ?. calls.
        mOptionWebviewInterface = this
        mWebView!!.settings.javaScriptEnabled = true
        // Page scripts see ResponseWebInterface as the global object "skytra"; only its
        // @JavascriptInterface methods are callable.
        mWebView!!.addJavascriptInterface(ResponseWebInterface(), "skytra")
        // Caching is off so each opening fetches the page again with the current parameters.
        mWebView!!.settings.setAppCacheEnabled(false)
        mWebView!!.settings.cacheMode = WebSettings.LOAD_NO_CACHE

        Log.d(TAG, encodeUrl(url, userId, userName, chIdArray, connectChIdArray))
        mWebView!!.loadUrl(encodeUrl(url, userId, userName, chIdArray, connectChIdArray))
    }

    fun encodeUrl(
        webUrl: String?,
        userId: String?,
        userName: String?,
        chIds: String?,
        connectChIds: String?
    ): String {
        // A null argument is sent as the text "null". Each value is encoded on its own, so the
        // '=' and '&' separators stay readable and spaces become '+'.
        val charset = StandardCharsets.UTF_8.toString()
        // Example: chIds "1,2" and userName "A B" give "channelList=1%2C2&...&userName=A+B".
        val encodeUrl = "channelList=" + URLEncoder.encode(chIds.toString(), charset) +
                "&connectedChannelList=" + URLEncoder.encode(connectChIds.toString(), charset) +
                "&userId=" + URLEncoder.encode(userId.toString(), charset) +
                "&userName=" + URLEncoder.encode(userName.toString(), charset)
        Log.d(TAG, "tmpEncode : $encodeUrl")
        return "$webUrl?$encodeUrl"
    }

    fun makeJavaScriptApi(apiName: String?, chId: String?): String {
        // chId is inserted unquoted, e.g. ("onAppEventLocked", "5") gives
        // "javascript:(function(){onAppEventLocked(5);})()"; a null chId becomes the argument
        // null.
        val tmpApi = "javascript:(function(){" + apiName + "(" + chId + ");})()"
        return tmpApi
    }

    /**
     * Holds no activity reference, so it reaches the activity only through the static field, and
     * does nothing when that field is null.
     */
    class ResponseWebInterface {
        @JavascriptInterface
        fun lockOrUnlockPress() {
            Log.d(TAG, "lockOrUnlockPress")
            mOptionWebviewInterface?.lockOrUnlockPress()
        }

        @JavascriptInterface
        fun closeView() {
            Log.d(TAG, "closeView")
            mOptionWebviewInterface?.closeView()
        }
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onDestroy() {
        PTTContextManager.getInstance()!!.setPopupHandler(null)
        // The identity checks leave a newer instance's registration in place if it was created
        // before this one is destroyed.
        if (mOptionWebviewInterface === this) mOptionWebviewInterface = null
        if (mContext === this) mContext = null
        super.onDestroy()
    }

    override fun lockOrUnlockPress() {
        // Passes 0 as the argument to LockOrUnlockPress.
        NewWalkieTalkie.instance!!.LockOrUnlockPress(0)
    }

    override fun closeView() {
        finish()
    }

    public override fun finish() {
        super.finish()
    }

    /**
     * Also called from onPageFinished with the current channel id.
     */
    override fun onAppEventChannelConnected(chId: String?) {
        Log.d(TAG, "onAppEventChannelConnected channelID : " + chId + ", " + makeJavaScriptApi("onAppEventChannelConnected", chId))
        mWebView!!.loadUrl(makeJavaScriptApi("onAppEventChannelConnected", chId))
    }

    override fun onAppEventChannelDisconnected(chId: String?) {
        Log.d(TAG, "onAppEventChannelDisconnected channelID : $chId")
        mWebView!!.loadUrl(makeJavaScriptApi("onAppEventChannelDisconnected", chId))
    }

    override fun onAppEventLocked(chId: String?) {
        Log.d(TAG, "onAppEventLocked channelID : $chId")
        mWebView!!.loadUrl(makeJavaScriptApi("onAppEventLocked", chId))
    }

    override fun onAppEventUnlocked(chId: String?) {
        Log.d(TAG, "onAppEventUnlocked channelID : $chId")
        mWebView!!.loadUrl(makeJavaScriptApi("onAppEventUnlocked", chId))
    }

    /**
     * Each listed msg.what code maps to one event method; obj is cast with as?, so a non-String
     * obj arrives as null, and unlisted codes are only logged.
     */
    class OptionWebviewHandler : Handler() {
        public override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            Log.d(TAG, "msg what : " + msg?.what)
            when (msg?.what) {
                1124 -> {
                    Log.d(TAG, "JOINED chId : " + msg?.obj)
                    mOptionWebviewInterface?.onAppEventChannelConnected(msg?.obj as? String)
                }

                1125 -> {
                    Log.d(TAG, "LEAVED chId : " + msg?.obj)
                    mOptionWebviewInterface?.onAppEventChannelDisconnected(msg?.obj as? String)
                }

                1122 -> {
                    Log.d(TAG, "LOCKED chId : " + msg?.obj)
                    mOptionWebviewInterface?.onAppEventLocked(msg?.obj as? String)
                }

                1123 -> {
                    Log.d(TAG, "UNLOCKED chId : " + msg?.obj)
                    mOptionWebviewInterface?.onAppEventUnlocked(msg?.obj as? String)
                }
            }
        }
    }

    /**
     * These statics are shared by all instances and point at the most recently created activity.
     */
    companion object {
        val TAG: String = "OptionWebview"
        var mOptionWebviewInterface: OptionWebviewInterface? = null
        var mContext: Context? = null
    }
}
