/*
 * Reads and writes a page's sessionStorage through evaluateJavascript. getSessions reads it out as
 * JSON text, and setSessions writes back only keys the page lacks. observerSessionStorage reports
 * page-side changes over the mingle bridge, and setSessionStorage applies a native change without
 * that report. The window.__mini_app object injected by the observer keeps the original setItem
 * and removeItem, so writes made through it never reach the bridge.
 */
package com.valnerix.miniapp.config

import android.util.Log
import android.webkit.ValueCallback
import android.webkit.WebView

import org.json.JSONException
import org.json.JSONObject
import org.json.JSONTokener

/**
 * The callback gets a JSON-encoded result, so the object text arrives wrapped in a quoted string.
 * setSessions expects it in that form.
 */
fun WebView.getSessions(callback: ValueCallback<String>) {
    // The javascript: prefix parses as a statement label, so the expression after it is what gets
    // evaluated and returned.
    evaluateJavascript("javascript:JSON.stringify(window.sessionStorage);", callback)
}

// Wraps sessionStorage.setItem/removeItem so that every change is reported through the bridge.
fun WebView.observerSessionStorage() {
    // The __mini_app guard makes repeated injection a no-op, so the wrappers never wrap
    // themselves. The saved originals let native writes skip the bridge report.
    evaluateJavascript("javascript:" +
        ";(function(win) {\n" +
        "    if (win.__mini_app != undefined) {\n" +
        "        return;\n" +
        "    }\n" +
        "    const originalSetItem = sessionStorage.setItem\n" +
        "    const originalRemoveItem = sessionStorage.removeItem;\n" +
        "    win.__mini_app = {\n" +
        "        sessionStorage: {\n" +
        "            setItem: originalSetItem,\n" +
        "            removeItem: originalRemoveItem\n" +
        "        },\n" +
        "        getSessionStorageItems: function() {\n" +
        "            return JSON.stringify(window.sessionStorage);\n" +
        "        }\n" +
        "    };\n" +
        "    sessionStorage.setItem = function(key, newValue) {\n" +
        "        originalSetItem.apply(this, arguments);\n" +
        "        window.mingle.invoke('onSessionStorageItemSet', {\n" +
        "            'key': key,\n" +
        "            'value': newValue\n" +
        "        }, null, null);\n" +
        "    };\n" +
        "    sessionStorage.removeItem = function(key) {\n" +
        "        originalRemoveItem.apply(this, arguments);\n" +
        "        window.mingle.invoke('onSessionStorageItemRemove', {\n" +
        "            'key': key\n" +
        "        }, null, null);\n" +
        "    };\n" +
        "})(window);", null)
}

/**
 * Calls the saved originals, so a native change is not reported back through mingle. It needs
 * observerSessionStorage to have run first. A null value removes the key.
 */
fun WebView.setSessionStorage(key: String, value: String?) {
    // Only the key is logged, not the value.
    Log.w("APP", "====> invoke session changed: key: ${key}")
    // JSONObject.quote turns key and value into escaped JS string literals.
    value?.let { evaluateJavascript("javascript:" +
            "window.__mini_app.sessionStorage.setItem.call(sessionStorage, ${JSONObject.quote(key)}, ${JSONObject.quote(value)});",
        null)
    } ?: run {
        // Reached only when value is null, because let on a non-null value yields Unit and the
        // elvis branch is skipped.
        evaluateJavascript("javascript:" +
                "window.__mini_app.sessionStorage.removeItem.call(sessionStorage, ${JSONObject.quote(key)});",
            null)
    }
}

fun WebView.setSessions(session: String) {
    // Anything that is not a JSON string literal returns without touching storage.
    val sessionJson = try {
        // The callback form, a JSON string literal wrapping {"a":"1"}, yields that object text.
        // Unquoted object text parses to a JSONObject, the cast gives null and the function
        // returns.
        JSONTokener(session).nextValue() as? String
    } catch (e: JSONException) {
        null
    } ?: return
    // The text is quoted again so that JSON.parse receives it as a JS string. Only keys whose
    // getItem is null are set, so values already in the page win: with input {"a":"1"} and a page
    // already holding a = "2", a stays "2". The saved originals are used when present, so restored
    // keys are not reported over the bridge.
    evaluateJavascript("javascript:" +
        ";(function(inputSession) {\n" +
        "    const sessionKeys = Object.keys(inputSession);\n" +
        "    for (let i = 0; i < sessionKeys.length; i++) {\n" +
        "        const key = sessionKeys[i];\n" +
        "        const value = window.sessionStorage.getItem(key);\n" +
        "        if (value == null) {\n" +
        "            if (window.__mini_app == undefined) {\n" +
        "                window.sessionStorage.setItem(key, inputSession[key]);\n" +
        "            } else {\n" +
        "                window.__mini_app.sessionStorage.setItem.call(window.sessionStorage, key, inputSession[key]);\n" +
        "            }\n" +
        "        }\n" +
        "    }\n" +
        "})(JSON.parse(${JSONObject.quote(sessionJson)}))", null)
}
