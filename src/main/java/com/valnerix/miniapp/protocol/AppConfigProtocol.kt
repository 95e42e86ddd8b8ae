/*
 * Defines the settings and hooks a host supplies to the mini app web container, through one
 * implementation of this interface. These cover the default config, headers per URL, WebView setup
 * and script injection, the user agent, feature flags, logout and camera capture. useCustomCamera,
 * both syncRequest overloads and takeUrl have defaults: false, null and the URL unchanged.
 */
package com.valnerix.miniapp.protocol

import android.app.Activity
import android.content.Context
import android.net.Uri
import android.webkit.WebView
import androidx.fragment.app.Fragment
import com.valnerix.miniapp.AppWebConfig
import java.io.InputStream
import java.util.HashMap

interface AppConfigProtocol {
    fun buildDefaultAppConfig() : AppWebConfig

    fun buildHeaders(url: String) : HashMap<String, String>

    fun initWebView(webView: WebView)
    fun injectJavascript(webView: WebView, fragment: Fragment)
    fun checkAppUpgrade()

    fun getAppOpenId(isTest: Boolean):Long

    fun getUserAgent(ua: String) :String

    val isDebugMode: Boolean

    val fragmentMode: Boolean

    val showMainAppNavbar: Boolean

    val enableWebContentsDebugging: Boolean
    val useCustomCamera: Boolean
        get() = false

    fun onUserLogout(context: Context)

    fun syncRequest(uri: Uri, progressCallback: ((progress: Float) -> Unit)): String? = null

    /**
     * 自定义资源加载
     */
    fun syncRequest(
        md5filename: String,
        inputStream: InputStream
    ): String? = null

    // alias路径转换
    fun takeUrl(url: String): String = url

    /**
     * No default body, so every implementation must supply it; flag is passed through as is.
     */
    fun openCamera(
        activity: Activity, flag: Int,
        callback: (String) -> Unit, failed: () -> Unit
    )
}
