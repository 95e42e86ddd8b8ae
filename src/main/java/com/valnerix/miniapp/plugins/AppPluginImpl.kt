/*
 * Opens a new web page from a bridge command whose JSON parameters carry a title and a url. The
 * current page's sessionStorage is passed along only when the target is on the same host.
 */
package com.valnerix.miniapp.plugins

import android.webkit.JavascriptInterface
import android.webkit.WebView
import com.valnerix.miniapp.WebAppLauncher
import com.valnerix.miniapp.bridge.WBCommand
import com.valnerix.miniapp.config.WebConfig
import com.valnerix.miniapp.config.getSessions
import com.zzwx.log.log
import java.net.URL
import org.json.JSONObject

open class AppPluginImpl : BaseAppPlugin() {
    @JavascriptInterface
    open fun startActivity(command: WBCommand, webView: WebView, config: WebConfig?) {
        val params = command.paramsString
                ?: return command.invokeFailure("")
        val json = JSONObject(params)
        val title = json.optString("title")
        val url = json.optString("url")
        try {
            try {
                val targetHost = URL(url).host
                val currentHost = URL(webView.url).host
                log.e(false, "【AppPluginImpl】targetHost = $targetHost")
                // Only a target on the current page's host inherits sessionStorage, which arrives
                // through a callback; any other host gets null.
                if (targetHost == currentHost) {
                    webView.getSessions {
                        log.e(false, "【AppPluginImpl】sessionStorage: $it")
                        WebAppLauncher.launcher.start(webView.context, title, url, config, it)
                    }
                } else {
                    WebAppLauncher.launcher.start(webView.context, title, url, config, null)
                }
            } catch (e: Exception) {
                log.e(true, "【AppPluginImpl】failure to parse url: $url, current: ${webView.url}")
                WebAppLauncher.launcher.start(webView.context, title, url, config, null)
            }
        } finally {
            command.invokeSuccess("")
        }
    }
}
