/*
 * Lets WebView page script run the given callback by calling onAuthorizationSuccess.
 */
package com.braronix.weimao.ui.login

import android.webkit.JavascriptInterface

class LoginJavascriptAction(private val callback: () -> Unit) {

    @JavascriptInterface
    fun onAuthorizationSuccess() {
        callback()
    }
}
