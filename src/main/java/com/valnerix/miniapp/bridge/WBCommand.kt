/*
 * Carries one call from the JavaScript side and sends its outcome back through JavaScriptBridge.
 * Callback replies go to callbackId as strings through callFailure or callSuccess, and a null JSON
 * reply is replaced by an empty object. Listener triggers instead build a javascript: URL and
 * evaluate it. The no-argument callError and callSuccess send fixed errno/errmsg payloads.
 */
package com.valnerix.miniapp.bridge

import android.text.TextUtils
import org.json.JSONException
import org.json.JSONObject

class WBCommand(private val javaScript: JavaScriptBridge) {

    var paramsString: String? = null
    var command: String = ""
    var callbackId: String? = null

    fun callError(errorInfo: JSONObject?) {
        val errInfo = errorInfo ?: JSONObject()
        invokeFailure(errInfo.toString())
    }

    fun callSuccess(resultInfo: JSONObject?) {
        val result = resultInfo ?: JSONObject()
        invokeSuccess(result.toString())
    }

    fun invokeFailure(callbackStr: String) {
        javaScript.callFailure(callbackStr, callbackId)
    }

    fun invokeSuccess(callbackStr: String) {
        javaScript.callSuccess(callbackStr, callbackId)
    }

    override fun toString(): String {
        return "MGInvokeCommand [command='$command', paramsString=$paramsString, callbackId=$callbackId]"
    }

    fun triggerListenerError(params: JSONObject?, listenId: String?) {
        var _params = params
        if (_params == null) {
            _params = JSONObject()
        }
        // An empty or null id becomes "0"; the !! only runs after isEmpty has ruled out null.
        val _listenId = if (TextUtils.isEmpty(listenId)) "0" else listenId!!
        // The payload is quoted as a JS string literal, so the listener receives JSON text, not an
        // object.
        val js =
            String.format("javascript:window.mingle.triggerListenerFail(%s, %s)", listenIdLiteral(_listenId), JSONObject.quote(_params.toString()))
        javaScript.evalJs(js)
    }

    fun triggerListenerSuccess(params: JSONObject?, listenId: String?) {
        var _params = params
        if (_params == null) {
            _params = JSONObject()
        }
        val _listenId = if (TextUtils.isEmpty(listenId)) "0" else listenId!!
        val js =
            String.format("javascript:window.mingle.triggerListenerSuccess(%s, %s)", listenIdLiteral(_listenId), JSONObject.quote(_params.toString()))
        javaScript.evalJs(js)
    }

    private fun listenIdLiteral(listenId: String): String {
        // Numbers like 12, -3 or 1.5 pass through unquoted; anything else, e.g. abc, becomes
        // "abc".
        return if (listenId.matches(Regex("-?\\d+(\\.\\d+)?"))) listenId else JSONObject.quote(listenId)
    }

    fun callError() {
        val obj = JSONObject()
        obj.put("errno", "-1")
        obj.put("errmsg", String.format("%s : No such method in native code...", command))
        callError(obj)
    }

    @Throws(JSONException::class)
    fun callSuccess() {
        val obj = JSONObject()
        obj.put("errno", "0")
        obj.put("errmsg", "Callback Success...")
        callSuccess(obj)
    }
}
