/*
 * Opens the two kinds of WebView screen, the component WebView (AppWebActivity) and the community
 * mini-app WebView (MiniAppActivity). Each entry point first picks a WebConfig, either the default
 * AppWebConfig or one built from a DBMiniApp by MiniAppWebConfig, and then hands off to that
 * activity's static starter.
 */
package com.valnerix.miniapp

import android.content.Context
import com.valnerix.miniapp.component.MiniAppWebConfig
import com.valnerix.miniapp.config.WebConfig
import com.valnerix.miniapp.db.DBMiniApp
import com.valnerix.miniapp.manager.MiniAppManager
import com.valnerix.miniapp.web.AppWebActivity

class WebAppLauncher {

    companion object {
        /**
         * One shared instance, created on first access.
         */
        @JvmStatic
        val launcher by lazy { WebAppLauncher() }
    }

    private fun getDefaultConfig(): WebConfig {
        return AppWebConfig.defaultConfig
    }

    /**
     * 组件内 WebView
     */
    fun start(context: Context, title: String, url: String, config: WebConfig?, sessions: String?) {
        AppWebActivity.start(context, title, url, config, sessions)
    }

    /**
     * 社区组件 WebView
     */
    fun startApp(context: Context, app: DBMiniApp, url: String) {
        val config = MiniAppWebConfig.getMiniAppConfig(app)
        MiniAppActivity.startApp(context, app, url, config)
    }

    fun startContent(context: Context, title: String, url: String, appUrl: String?) {
        // The app comes from the manager's current mini app, not from the caller, so its config
        // follows whichever app is active.
        val app = MiniAppManager.manager.miniApp
        val config = MiniAppWebConfig.getMiniAppConfig(app)
        MiniAppActivity.startContent(context, app, title, url, appUrl, config)
    }

    /**
     * 默认组件内 WebView
     */
    fun startDefault(context: Context, title: String, url: String) {
        start(context, title, url, getDefaultConfig(), null)
    }

    /**
     * 默认社区组件 WebView
     */
    fun startApp(context: Context, title: String, url: String) {
        // A null app asks MiniAppWebConfig for a config not tied to any particular mini app.
        val config = MiniAppWebConfig.getMiniAppConfig(null)
        MiniAppActivity.startApp(context, title, url, config)
    }
}
