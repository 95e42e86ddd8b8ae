/*
 * Runs one update check per diy call. The caller configures Callbacks through a DSL block, and the
 * update library fetches the channel URL through UpdateAppHttpUtil. parseJson turns the reply into
 * an UpdateAppBean, and the library then reports through hasNewApp or noNewApp. The URL follows
 * Configure.isDebugMode at the moment of the call.
 */
package com.braronix.weimao.utils

import android.app.Activity
import com.braronix.weimao.BuildConfig
import com.braronix.weimao.component.Configure
import com.braronix.weimao.component.Constant
import com.vector.update_app.UpdateAppBean
import com.vector.update_app.UpdateAppManager
import com.vector.update_app.UpdateCallback
import org.json.JSONObject

/**
 * Checks the host app's version through the update library: the client.json of the publish or
 * debug channel, {"version_code", "version_name", "release_note", "apk_file_url", "constraint"},
 * is newer when its version_code is above BuildConfig.VERSION_CODE.
 */
object AppUpgrade {

    fun diy(activity: Activity, block: Callbacks.() -> Unit) {
        // The block runs before the check starts, so every callback it sets is in place when the
        // library answers.
        val callbacks = Callbacks().apply(block)
        UpdateAppManager.Builder()
            .setActivity(activity)
            .setHttpManager(UpdateAppHttpUtil())
            .setUpdateUrl(if (Configure.isDebugMode) Constant.URLs.CHECK_DEBUG_VERSION else Constant.URLs.CHECK_VERSION)
            .build()
            .checkNewApp(object : UpdateCallback() {
                override fun parseJson(json: String): UpdateAppBean = JSONObject(json).run {
                    // optInt gives 0 for a missing or non-numeric version_code, so such a reply
                    // never offers an update. A reply of 42 against a build of 41 does. Missing
                    // strings become empty and a missing constraint becomes false.
                    UpdateAppBean()
                        .setUpdate(optInt("version_code") > BuildConfig.VERSION_CODE)
                        .setVersionName(optString("version_name"))
                        .setReleaseNote(optString("release_note"))
                        .setApkFileUrl(optString("apk_file_url"))
                        .setConstraint(optBoolean("constraint"))
                }

                override fun hasNewApp(updateApp: UpdateAppBean, updateAppManager: UpdateAppManager) {
                    // The library's own dialog, or the caller's handling when it declines it.
                    if (callbacks.useDefaultDialog()) updateAppManager.showDialog()
                    else callbacks.onHasNewApp?.invoke(updateApp, updateAppManager)
                }

                override fun noNewApp() {
                    callbacks.onNoNewApp?.invoke()
                }
            })
    }

    class Callbacks {
        /**
         * Defaults to the library dialog; the hasNewApp block is reached only when this returns
         * false.
         */
        internal var useDefaultDialog: () -> Boolean = { true }
        /**
         * Left null, a reply without an update is silently ignored.
         */
        internal var onNoNewApp: (() -> Unit)? = null
        internal var onHasNewApp: ((UpdateAppBean, UpdateAppManager) -> Unit)? = null

        fun defaultUpdateDialog(block: () -> Boolean) {
            // The lambda is invoked at hasNewApp time, not now, so it can decide afresh on each
            // check.
            useDefaultDialog = block
        }

        fun noNewApp(block: () -> Unit) {
            onNoNewApp = block
        }

        fun hasNewApp(block: (updateApp: UpdateAppBean, updateAppManager: UpdateAppManager) -> Unit) {
            onHasNewApp = block
        }
    }
}
