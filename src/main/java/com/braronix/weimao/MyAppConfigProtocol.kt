/*
 * Supplies the mini-app library with host settings. Debug flags come from Configure, the user
 * agent gets an app suffix, and an app id is hashed from the package name. Logout clears the
 * stored user and returns to login. Several hooks keep default behaviour by passing input through
 * unchanged or doing nothing.
 */
package com.braronix.weimao

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.webkit.WebView
import androidx.fragment.app.Fragment
import com.valnerix.miniapp.AppWebConfig
import com.valnerix.miniapp.manager.MiniAppManager
import com.valnerix.miniapp.protocol.AppConfigProtocol
import com.braronix.weimao.component.Configure
import com.braronix.weimao.ui.login.LoginActivity
import kotlin.text.removeSuffix

class MyAppConfigProtocol(private val app: Application) : AppConfigProtocol {
    override val isDebugMode: Boolean get() = Configure.isDebugMode

    override fun takeUrl(url: String): String {
        return url
    }

    override fun injectJavascript(webView: WebView, fragment: Fragment) {
        return
    }

    override fun getAppOpenId(isTest: Boolean): Long {
        // Outside test mode the ".debug" suffix is dropped, so "a.b.debug" hashes as "a.b". The
        // test id hashes the full name plus ".test". Widening to Long before abs keeps the result
        // non-negative even for Int.MIN_VALUE.
        return Math.abs((if (isTest) "${this.app.packageName}.test" else this.app.packageName.removeSuffix(".debug")).hashCode().toLong())
    }

    override fun onUserLogout(context: Context) {
        Configure.user = null
        val intent = Intent(context, LoginActivity::class.java)
        // CLEAR_TASK together with NEW_TASK empties the current back stack so that login becomes
        // the root, and NEW_TASK also lets a non-activity context start it.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }

    override fun buildHeaders(url: String): HashMap<String, String> {
        return hashMapOf()
    }

    override fun getUserAgent(ua: String): String {
        // For ua "Mozilla/5.0" this returns "Mozilla/5.0/wm-app/android".
        return String.format("%s/%s/android", ua, "wm-app")
    }

    override val enableWebContentsDebugging: Boolean get() {
        return Configure.isWebViewDebugging
    }

    override fun openCamera(activity: Activity, flag: Int, callback: (String) -> Unit, failed: () -> Unit) {
        return
    }

    override fun initWebView(webView: WebView) {
        Configure.user?.getRawString()

    }

    override fun checkAppUpgrade() { // 检测更新
        // Debug mode checks the debug product manifest, and otherwise the published one is
        // checked.
        val url = when (isDebugMode) {
            true -> "https://storage.service.example/product/app/debug/resource/product.json"
            else -> "https://storage.service.example/product/app/publish/resource/product.json"
        }
        MiniAppManager.getManager().checkApp(url, isDebugMode)

    }

    override val useCustomCamera: Boolean get() {
        return super.useCustomCamera
    }

    override val showMainAppNavbar: Boolean get() {
        return true
    }

    override val fragmentMode: Boolean get() {
        return false
    }

    override fun buildDefaultAppConfig(): AppWebConfig {
        // The default config is a fixed JSON string keyed by host, with the page flags auth_header
        // off and auth_url on.
        return AppWebConfig("{\"service.example\":{\"page\":{\"auth_header\":false,\"auth_url\":true}}}")
    }
}
