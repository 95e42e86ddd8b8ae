package com.braronix.weimao.hybrid

import android.webkit.JavascriptInterface
import com.valnerix.miniapp.MiniAppActivity
import com.valnerix.miniapp.bridge.WBCommand
import com.valnerix.miniapp.plugins.BaseAppPlugin
import org.simple.eventbus.EventBus

/**
 * The app plugin of the mini app's bridge (MiniAppWebConfig makes it by its no-arg constructor).
 * Its @JavascriptInterface methods are registered after the system plugin's, so same names win.
 */
class WeimaoPlugin : BaseAppPlugin() {

    /**
     * 通知用户退出: every open MiniAppActivity runs the protocol's onUserLogout and finishes.
     */
    @JavascriptInterface
    fun notifyUserLogout(command: WBCommand) {
        EventBus.getDefault().post(true, MiniAppActivity.EVENT_CLOSE_TASK)
    }
}
