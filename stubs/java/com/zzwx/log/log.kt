// Stand-in for the unserved library "zzwx log" (com.zzwx.log): a small working replacement on
// android.util.Log, written from this app's calls.
@file:Suppress("ClassName")

package com.zzwx.log

import android.util.Log

/** With debug off, only the calls marked `force = true` are printed. */
object log {
    private const val TAG = "log"
    private var debug = true

    @JvmStatic fun setDebug(debug: Boolean) { this.debug = debug }

    private fun print(priority: Int, force: Boolean, msg: Any?) {
        if (debug || force) Log.println(priority, TAG, msg.toString())
    }

    @JvmStatic fun d(force: Boolean, msg: Any?) = print(Log.DEBUG, force, msg)
    @JvmStatic fun i(force: Boolean, msg: Any?) = print(Log.INFO, force, msg)
    @JvmStatic fun w(force: Boolean, msg: Any?) = print(Log.WARN, force, msg)
    @JvmStatic fun e(force: Boolean, msg: Any?) = print(Log.ERROR, force, msg)

    @JvmStatic fun d(msg: Any?) = d(false, msg)
    @JvmStatic fun i(msg: Any?) = i(false, msg)
    @JvmStatic fun w(msg: Any?) = w(false, msg)
    @JvmStatic fun e(msg: Any?) = e(false, msg)

    /** The message is built only when it will be printed. */
    inline fun d(msg: () -> Any?) { if (enabled()) d(msg()) }
    inline fun w(msg: () -> Any?) { if (enabled()) w(msg()) }
    inline fun e(msg: () -> Any?) { if (enabled()) e(msg()) }

    @PublishedApi internal fun enabled() = debug
}
