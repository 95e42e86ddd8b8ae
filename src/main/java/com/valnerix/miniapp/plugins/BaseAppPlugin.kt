/*
 * Handles page-navigation and system-intent commands sent from web content through the bridge;
 * each method reads the command's parameter string and answers with invokeSuccess or
 * invokeFailure. The core path is startActivity. It turns the JSON options into a Bundle, rewrites
 * mini-app file URLs to local storage through parseUrl, and opens the page through
 * MiniAppFragment. It forwards the current page's sessionStorage only to same-host targets, and in
 * every branch a "sacrifice" request finishes the hosting activity only after startPage has been
 * called.
 */
package com.valnerix.miniapp.plugins

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.widget.Toast
import androidx.core.os.bundleOf
import com.valnerix.miniapp.MiniApp
import com.valnerix.miniapp.MiniAppFragment
import com.valnerix.miniapp.bridge.WBCommand
import com.valnerix.miniapp.config.AppPlugin
import com.valnerix.miniapp.config.AppPlugin.ErrorCode
import com.valnerix.miniapp.config.PageStyle
import com.valnerix.miniapp.config.WebConfig
import com.valnerix.miniapp.config.getSessions
import com.valnerix.miniapp.db.DBMiniApp
import com.zzwx.log.log
import com.zzwx.utils.Utility
import java.io.File
import java.io.Serializable
import java.net.URL
import java.util.regex.Pattern
import org.json.JSONObject

@Suppress("SpellCheckingInspection")
open class BaseAppPlugin : AppPlugin, Serializable {

    private fun parseUrl(url: String, miniApp: DBMiniApp): String {
        val uri = Uri.parse(url)
        var newUrl = url
        if (url.startsWith("file://${miniApp.place_local_host}")) {
            val pattern = "^file://${miniApp.place_local_host}"
            newUrl = url.replace(pattern.toRegex(), miniApp.sourceUri.toString())
        } else {
            val matcher = Pattern.compile("(?<openid>\\d+)").matcher(uri.host ?: "")
            if (matcher.find()) {
                // Matcher.group(String) needs API 26. Below that, group(0) is the whole match,
                // which gives the same digits because the named group spans the entire pattern.
                val openid: String? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    matcher.group("openid")
                } else {
                    matcher.group(0)
                }
                val instance = MiniApp.instance
                val parentFile = File(
                    Utility.getAppDataDir(MiniApp.app),
                    "mini-app/" + if (instance.protocol.isDebugMode) "d_$openid" else openid,
                )
                newUrl = newUrl.replace("^file://${uri.host}".toRegex(), Uri.fromFile(parentFile).toString())
            }
        }
        log.w(false, "【MiniAppPlugin】match ==> $newUrl")
        return newUrl
    }

    /**
     * Called after startPage in every launch path, so the activity is finished only once the new
     * page has been requested.
     */
    private inline fun checkSacrifice(sacrifice: Boolean, fragment: MiniAppFragment) {
        if (sacrifice) fragment.activity?.finish()
    }

    @JavascriptInterface
    fun startActivity(
        command: WBCommand,
        fragment: MiniAppFragment,
        webView: WebView,
        config: WebConfig?,
        miniApp: DBMiniApp?,
    ) {
        log.i(false, "【MiniAppPlugin】h5 call startActivity with ${command.paramsString}, miniApp = $miniApp")
        val params = command.paramsString
        // A missing parameter string is answered with an ERROR_NORMAL JSON error. Anything present
        // is then parsed as a JSON object.
        if (params == null) {
            return command.invokeFailure(JSONObject().apply {
                put("code", ErrorCode.ERROR_NORMAL)
                put("error", "参数错误！")
            }.toString())
        }
        val json = JSONObject(params)
        val title = json.optString("title")
        val url = json.optString("url")
        val sacrifice = json.optBoolean("sacrifice")
        val refresh = json.optBoolean("refresh", false)
        // Without an explicit pageId the url doubles as the page identifier, so two launches of
        // the same url share an id.
        val pageId = if (json.has("pageId")) json.optString("pageId") else url
        val clearTask = json.optBoolean("clearTask", false)
        // refresh always goes into the bundle (false when absent). navBar is added only when the
        // JSON has that object, and its style is built by PageStyle.from against config.
        val bundle: Bundle = bundleOf("refresh" to refresh)
        json.optJSONObject("navBar")?.let { navBar ->
            bundle.putParcelable("navBar", PageStyle.from(navBar, config))
        }
        if (miniApp != null) {
            val uri = Uri.parse(url)
            val localUrl = this.parseUrl(url, miniApp)
            try {
                /* 如果是本地域名的地址，则在本地访问模式下，执行继续隐式注入的过程 */
                log.d(false, "【MiniAppPlugin】uri host = ${uri.host}, app host = ${miniApp.place_local_host}")
                // Only URLs on the mini-app's own local host wait for sessionStorage before
                // opening localUrl. That launch runs inside the callback, so it may happen after
                // the command has already been answered at the end.
                if (uri.host == miniApp.place_local_host) {
                    webView.getSessions { sessionStorage ->
                        fragment.startPage(localUrl, miniApp, config, sessionStorage, title, pageId, clearTask, bundle)
                        this@BaseAppPlugin.checkSacrifice(sacrifice, fragment)
                    }
                } else fragment.startPage(title, localUrl, config, null, pageId, clearTask, bundle).let {
                    this@BaseAppPlugin.checkSacrifice(sacrifice, fragment)
                }
            } catch (e: Exception) {
                log.e(true, "【MiniAppPlugin】failure to parse url: $url, current: ${webView.url}")
                fragment.startPage(title, localUrl, config, null, pageId, clearTask, bundle).let {
                    this@BaseAppPlugin.checkSacrifice(sacrifice, fragment)
                }
            }
        } else {
            log.i(false, "【MiniAppPlugin】request url: $url")

            // Without a mini-app record the raw url is used. Hosts are compared through
            // java.net.URL, so a null current url or an unparsable string throws and lands in the
            // fallback below.
            try {
                val targetHost = URL(url).host
                val currentHost = URL(webView.url).host

                if (targetHost == currentHost) {
                    webView.getSessions { sessionStorage ->
                        log.e(false, "【MiniAppPlugin】sessionStorage try: $sessionStorage")
                        fragment.startPage(title, url, config, sessionStorage, pageId, clearTask, bundle)
                        this@BaseAppPlugin.checkSacrifice(sacrifice, fragment)
                    }
                } else fragment.startPage(title, url, config, null, pageId, clearTask, bundle).let {
                    this@BaseAppPlugin.checkSacrifice(sacrifice, fragment)
                }
            } catch (e: Exception) {
                log.e(true, "【MiniAppPlugin】startActivity failed: $url, ${e.localizedMessage}")
                fragment.startPage(title, url, config, null, pageId, clearTask, bundle).let {
                    this@BaseAppPlugin.checkSacrifice(sacrifice, fragment)
                }
            }
        }
        // Success is reported immediately, even when the launch is still waiting for
        // sessionStorage.
        command.invokeSuccess("")
    }

    fun replace(command: WBCommand, fragment: MiniAppFragment) {
        val params = command.paramsString
        if (params == null) {
            return command.invokeFailure(JSONObject().apply {
                put("code", ErrorCode.ERROR_NORMAL)
                put("error", "参数错误！")
            }.toString())
        }
        with(JSONObject(params)) {
            val title = optString("title")
            val url = optString("url")
        }
    }


    @JavascriptInterface
    fun finish(command: WBCommand, webView: WebView, config: WebConfig?) {
        (webView.context as Activity).onBackPressed()
        command.invokeSuccess("")
    }

    @SuppressLint("QueryPermissionsNeeded")
    @JavascriptInterface
    fun openUrl(command: WBCommand, webView: WebView, config: WebConfig?) {
        val params = command.paramsString ?: return command.invokeFailure(getError(ErrorCode.ERROR_ARGUMENT, "参数错误!"))
        val json = JSONObject(params)
        val url = json.optString("url")
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        // When no installed activity can handle the url, the user sees a toast and the command
        // fails with an empty payload.
        if (intent.resolveActivity(webView.context.packageManager) != null) {
            webView.context.startActivity(intent)
            command.invokeSuccess("")
        } else {
            Toast.makeText(webView.context, "没有安装应用!", Toast.LENGTH_SHORT).show()
            command.invokeFailure("")
        }
    }

    @SuppressLint("QueryPermissionsNeeded")
    @JavascriptInterface
    fun checkAppAccessible(command: WBCommand, context: Context) {
        val params = command.paramsString
        if (params == null) {
            return command.invokeFailure(getError(ErrorCode.ERROR_ARGUMENT, "参数错误!"))
        }
        // Unlike the other commands, params is taken as the raw URI string, not JSON. The answer
        // is the text "true" or "false".
        val intent = Intent(Intent.ACTION_VIEW).apply {
            data = Uri.parse(params)
        }
        val validActivityExist: Boolean = intent.resolveActivity(context.packageManager) != null
        command.invokeSuccess(validActivityExist.toString())
    }

    @JavascriptInterface
    fun reload(command: WBCommand, fragment: MiniAppFragment) {
        // The command is answered right after reload is requested, not after the page finishes
        // loading.
        fragment.reload()
        command.invokeSuccess("")
    }

    companion object {
        /**
         * Finishes a deferred page launch once the page's sessionStorage has arrived; the first page
         * of an app starts a fresh task.
         */
        @JvmStatic
        fun startAppPage(
            fragment: MiniAppFragment, pageUrl: String, appId: String?, config: WebConfig?, appName: String?,
            isDebug: Boolean, extras: Bundle?, isFirstPage: Boolean, sessions: String?
        ) {
            // isFirstPage is passed in the clearTask slot, a missing appId falls back to pageUrl
            // as the page id, and a null appName becomes an empty title.
            fragment.startPage(appName ?: "", pageUrl, config, sessions, appId ?: pageUrl, isFirstPage, extras)
        }

        @JvmStatic
        fun startLocalAppPage(
            fragment: MiniAppFragment, pageUrl: String, app: DBMiniApp, config: WebConfig?, appId: String?,
            appName: String?, isDebug: Boolean, extras: Bundle?, isFirstPage: Boolean, sessions: String?
        ) {
            // This is the same mapping for local apps, using the overload that takes the url and
            // DBMiniApp first. appName fills the title slot here, and a null appName is passed
            // through as is.
            fragment.startPage(pageUrl, app, config, sessions, appName, appId ?: pageUrl, isFirstPage, extras)
        }
    }
}
