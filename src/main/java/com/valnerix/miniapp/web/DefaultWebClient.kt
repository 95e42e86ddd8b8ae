/*
 * Decides for every navigation whether the WebView loads it itself: returning true from
 * shouldOverrideUrlLoading stops the WebView from loading. Both overloads share one scheme test,
 * the older one for plain URL strings and the newer one for a WebResourceRequest.
 */
package com.valnerix.miniapp.web

import android.content.Context
import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * Base client of the app's web pages: the WebView itself only loads web, file, data and script
 * addresses; any other scheme is left to the page owner (AppWebFragment opens it in another app).
 */
open class DefaultWebClient(context: Context) : WebViewClient() {

    override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean =
        url != null && isForeign(Uri.parse(url))

    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean =
        request?.url?.let { isForeign(it) } ?: false

    /**
     * Lower-cased so that HTTPS counts as https. A URL with no scheme, such as "index.html", has a
     * null scheme and is treated as foreign, as is tel:123.
     */
    private fun isForeign(uri: Uri) = uri.scheme?.lowercase() !in LOADABLE_SCHEMES

    companion object {
        private val LOADABLE_SCHEMES = setOf("http", "https", "file", "data", "about", "javascript")
    }
}
