/*
 * Reads and writes boolean flags in one private preference file; getInstance builds a new wrapper
 * on each call from BaseAppContext.app, so BaseAppContext.init must have run first.
 */
package com.braronix.weimao.base

import android.content.Context
import android.content.SharedPreferences

/**
 * App-wide flags such as "first_open", kept in SharedPreferences of the application context.
 */
class BaseSharePreference private constructor(context: Context) {
    private val sp: SharedPreferences = context.getSharedPreferences(NAME, Context.MODE_PRIVATE)

    fun getBoolean(key: String, defValue: Boolean): Boolean = sp.getBoolean(key, defValue)

    fun putBoolean(key: String, value: Boolean) {
        // apply changes the in-memory values at once and writes to disk in the background.
        sp.edit().putBoolean(key, value).apply()
    }

    companion object {
        private const val NAME = "base_share_preference"

        /** A light wrapper; Android caches the SharedPreferences behind it. */
        fun getInstance(): BaseSharePreference = BaseSharePreference(BaseAppContext.app)
    }
}
