/*
 * Keeps app settings and the signed-in user in one lazily created AppModulePreference named after
 * the app's package. The current user is stored as Gson JSON, the cached account as a serialized
 * object, and the flags and timestamp as plain values. Each getter falls back to null, false or 0
 * when nothing is stored.
 */
package com.braronix.weimao.component

import com.google.gson.Gson
import com.valnerix.miniapp.MiniApp
import com.valnerix.miniapp.component.AppModulePreference
import com.braronix.weimao.ui.login.model.LoggedInUser
import com.braronix.weimao.ui.login.model.StorageUser
import java.io.IOException

object Configure {

    /**
     * Built on first use, so MiniApp.app is read only once a property is accessed.
     */
    private val mPreference: AppModulePreference by lazy {
        AppModulePreference(MiniApp.app.packageName)
    }

    private const val KEY_USER_INFO = "cy_user_info"
    var user: LoggedInUser?
        get() = if (mPreference.contains(KEY_USER_INFO)) mPreference.getString(KEY_USER_INFO)?.let {
            Gson().fromJson(
                it,
                LoggedInUser::class.java
            )
        } else null
        set(value) {
            // A null user is written as the JSON text for null rather than removed, and the getter
            // parses that back to null.
            mPreference.putString(KEY_USER_INFO, Gson().toJson(value))
        }

    /**
     * 缓存的账号
     */
    var cachedUser: StorageUser?
        get() = mPreference.getSerializable("cached_account", null)
        @Throws(IOException::class)
        set(value) {
            // Unlike user, null removes the key, so the getter falls back to its null default.
            if (value != null) {
                mPreference.putSerializable("cached_account", value)
            } else {
                mPreference.remove("cached_account")
            }
        }

    /**
     * Reads 0 until a time is stored.
     */
    var checkUpdateTime: Long
        get() = mPreference.getLong("checkUpdateTime", 0L)
        set(value) {
            mPreference.putLong("checkUpdateTime", value)
        }

    /**
     * 用户是否同意隐私政策
     */
    var isUserAgreePrivacy: Boolean
        get() = mPreference.getBoolean("user_agree_privacy", false)
        set(value) {
            mPreference.putBoolean("user_agree_privacy", value)
        }

    var isDebugMode: Boolean
        get() = mPreference.getBoolean("user_debug_mode", false)
        set(value) {
            mPreference.putBoolean("user_debug_mode", value)
        }

    var isWebViewDebugging: Boolean
        get() = mPreference.getBoolean("user_webView_debug", false)
        set(value) {
            mPreference.putBoolean("user_webView_debug", value)
        }
}
