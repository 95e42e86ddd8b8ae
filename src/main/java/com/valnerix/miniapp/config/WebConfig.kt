/*
 * Declares the hooks a host supplies to a fragment that shows a WebView: URL, header and
 * user-agent rewriting, lifecycle callbacks, request interception, file chooser handling, plugins,
 * JavaScript injection and opening further web views. Because it extends Parcelable, an
 * implementation can travel inside a Bundle.
 */
package com.valnerix.miniapp.config

import android.net.Uri
import android.os.Parcelable
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView

import androidx.fragment.app.Fragment

import com.valnerix.miniapp.bridge.JavaScriptBridge

import java.util.HashMap

interface WebConfig: Parcelable {
    fun takeUrl(url: String): String
    fun getUserAgent(originUserAgent: String?): String
    fun headers(url: String): HashMap<String, String>
    fun onCreate(fragment: Fragment, webView: WebView)
    fun onResume(fragment: Fragment, webView: WebView)
    fun onStop(fragment: Fragment, webView: WebView)
    fun onPause(fragment: Fragment, webView: WebView)
    fun onDestroy(fragment: Fragment, webView: WebView)
    fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse?
    fun onShowFileChooser(
        webView: WebView?, filePathCallback: ValueCallback<Array<Uri>>?,
        fileChooserParams: WebChromeClient.FileChooserParams?
    ): Boolean
    fun hostConfigs(): HashMap<String, AppHostConfig>
    /**
     * Unlike systemPlugin, this may return null.
     */
    fun appPlugin(): AppPlugin?
    fun systemPlugin(): AppPlugin
    fun onInjectJavascript(webView: WebView?, fragment: Fragment)
    fun onBridgeLoaded(fragment: Fragment, bridge: JavaScriptBridge, webView: WebView)
    fun openWebView(webView: WebView, title: String, url: String, config: WebConfig, session: String?)
    /**
     * PageStyle.from reads hideNavBar and hideAppBar from this result as defaults for keys absent
     * from page JSON. A null result makes both default to false.
     */
    fun showNavigationBar(): PageStyle?
}
