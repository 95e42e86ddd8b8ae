/*
 * Parses a JSON host-rules string once, at construction, into a map from host to AppHostConfig,
 * which hostConfigs exposes. Each host's optional "intercept" array becomes WebInterceptor
 * entries, and its optional "page" object supplies the three page flags. The WebConfig lifecycle
 * hooks are left empty for subclasses to override.
 */
package com.valnerix.miniapp.config

import android.webkit.WebView
import androidx.fragment.app.Fragment
import com.valnerix.miniapp.bridge.JavaScriptBridge
import org.json.JSONException
import org.json.JSONObject

/**
 * hostRules is a JSON object keyed by host; each value may hold an "intercept" array and a "page"
 * object.
 */
abstract class AppWebConfigInterceptor(hostRules: String):WebConfig{
    /**
     * Filled only in init; hostConfigs hands out this same map instance.
     */
    private val mIntercept= HashMap<String, AppHostConfig>()
    init {
        try {
            val json = JSONObject(hostRules)
            val it = json.keys()
            while (it.hasNext()){
                val host = it.next()
                val config = json.optJSONObject(host)
                val itcs = ArrayList<WebInterceptor>()
                val array = config.optJSONArray("intercept")
                if(array!=null){
                    // Missing booleans in an entry fall back to false through optBoolean.
                    for(index in 0 until  array.length()){
                        val c = array.optJSONObject(index)
                        val replacement = c.optString("replacement")
                        val target = c.optString("target")
                        val authHeader = c.optBoolean("auth_header")
                        val authUrl = c.optBoolean("auth_url")
                        val newPage = c.optBoolean("new_page")
                        // The arguments are positional, in the order replacement, target,
                        // auth_header, auth_url, new_page.
                        itcs.add(
                            WebInterceptor(
                            replacement,
                            target,
                            authHeader,
                            authUrl,
                            newPage
                        ))
                    }
                }
                val page = config.optJSONObject("page")
                // If "page" is absent, all three flags are false; {"page":{"auth_url":true}} gives
                // (false, true, false).
                val authHeader = page?.optBoolean("auth_header")?:false
                val authUrl = page?.optBoolean("auth_url")?:false
                val newPage = page?.optBoolean("new_page")?:false

                // auth_header maps to enableHeader and auth_url to enableComposeUrl; a host with
                // neither key still gets an entry with an empty list.
                mIntercept.put(host, AppHostConfig(authHeader, authUrl, newPage, itcs))
            }

        } catch (e: JSONException) {
            // A JSONException ends parsing, but hosts already put into the map stay there.
            e.printStackTrace()
        }
    }
    override fun hostConfigs(): HashMap<String, AppHostConfig> = mIntercept
    /**
     * This hook and the ones below do nothing here.
     */
    override fun onBridgeLoaded(fragment: Fragment, bridge: JavaScriptBridge, webView: WebView) {

    }

    override fun onDestroy(fragment: Fragment, webView: WebView) {

    }
    override fun onPause(fragment: Fragment,webView: WebView) {

    }
    override fun onResume(fragment: Fragment, webView: WebView) {

    }
    override fun onStop(fragment: Fragment,webView: WebView) {

    }
    override fun onCreate(fragment: Fragment, webView: WebView) {

    }

}
