/*
 * Builds the WebView hooks for one mini-app page. The host rules string goes to
 * AppWebConfigInterceptor. URL rewriting, user agent, headers, script injection and the default
 * config each look up the protocol from the MiniApp singleton when called. File picks go to an
 * AppFileChooser built on the WebView's Activity, and new pages start AppWebActivity with the same
 * config and session. CREATOR always rebuilds a plain AppWebConfig from the written string,
 * whatever class wrote it, so a subclass comes back as this class.
 */
package com.valnerix.miniapp

import android.app.Activity
import android.net.Uri
import android.os.Parcel
import android.os.Parcelable
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import androidx.fragment.app.Fragment
import com.valnerix.miniapp.chrome.AppFileChooser
import com.valnerix.miniapp.config.AppPlugin
import com.valnerix.miniapp.config.AppWebConfigInterceptor
import com.valnerix.miniapp.config.PageStyle
import com.valnerix.miniapp.config.WebConfig
import com.valnerix.miniapp.plugins.AppPluginImpl
import com.valnerix.miniapp.web.AppWebActivity

/**
 * Default web config: host rules parsed from [hostRules], every other hook handed to the host protocol.
 * Only [hostRules] travels through a Parcel.
 */
open class AppWebConfig(private val hostRules: String) : AppWebConfigInterceptor(hostRules) {

    /**
     * Read through the singleton on each access, so MiniApp.onCreate must have run before any hook
     * here is called.
     */
    private val protocol get() = MiniApp.getInstance().protocol

    override fun takeUrl(url: String): String = protocol.takeUrl(url)

    /**
     * A null origin agent reaches the protocol as an empty string.
     */
    override fun getUserAgent(originUserAgent: String?): String = protocol.getUserAgent(originUserAgent.orEmpty())

    override fun headers(url: String): HashMap<String, String> = protocol.buildHeaders(url)

    /**
     * Null lets the WebView load every request itself.
     */
    override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? = null

    override fun onShowFileChooser(
        webView: WebView?, filePathCallback: ValueCallback<Array<Uri>>?,
        fileChooserParams: WebChromeClient.FileChooserParams?
    ): Boolean {
        // Without an Activity context no chooser is shown, and false hands the request back to the
        // WebView's default handling.
        val activity = webView?.context as? Activity ?: return false
        AppFileChooser.newBuilder(activity, webView)
            .setUriValueCallbacks(filePathCallback)
            .setFileChooserParams(fileChooserParams)
            .build()
            .openFileChooser()
        // True tells the WebView that filePathCallback will be answered by the chooser.
        return true
    }

    override fun appPlugin(): AppPlugin? = null

    /**
     * Builds a new AppPluginImpl on each call.
     */
    override fun systemPlugin(): AppPlugin = AppPluginImpl()

    override fun onInjectJavascript(webView: WebView?, fragment: Fragment) {
        webView?.let { protocol.injectJavascript(it, fragment) }
    }

    override fun openWebView(webView: WebView, title: String, url: String, config: WebConfig, session: String?) {
        AppWebActivity.start(webView.context, title, url, config, session)
    }

    override fun showNavigationBar(): PageStyle? = null

    override fun describeContents(): Int = 0

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(hostRules)
    }

    companion object {
        /**
         * The host's default config, built by the protocol on each read.
         */
        val defaultConfig: AppWebConfig
            get() = MiniApp.getInstance().protocol.buildDefaultAppConfig()

        @JvmField
        val CREATOR: Parcelable.Creator<AppWebConfig> = object : Parcelable.Creator<AppWebConfig> {
            override fun createFromParcel(parcel: Parcel) = AppWebConfig(parcel.readString()!!)

            override fun newArray(size: Int): Array<AppWebConfig?> = arrayOfNulls(size)
        }
    }
}
