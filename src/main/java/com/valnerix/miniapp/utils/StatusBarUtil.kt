/*
 * Reads the status bar height from the platform's resources and switches the colour of the status
 * bar's icons and text for an activity.
 */
package com.valnerix.miniapp.utils

import android.app.Activity
import android.content.Context
import androidx.core.view.WindowInsetsControllerCompat

object StatusBarUtil {

    /**
     * Height of the system status bar, 0 when the platform does not name one.
     */
    fun getStatusBarHeight(context: Context): Int {
        // getIdentifier returns 0 when the platform has no such dimension, which is why only a
        // positive id is read.
        val resourceId = context.resources.getIdentifier("status_bar_height", "dimen", "android")
        return if (resourceId > 0) context.resources.getDimensionPixelSize(resourceId) else 0
    }

    /**
     * Dark status bar text, for a light bar background.
     */
    fun setLightMode(activity: Activity) = setLightStatusBar(activity, true)

    /**
     * Light status bar text, for a dark bar background.
     */
    fun setDarkMode(activity: Activity) = setLightStatusBar(activity, false)

    private fun setLightStatusBar(activity: Activity, light: Boolean) {
        // An activity without a window is left unchanged.
        val window = activity.window ?: return
        WindowInsetsControllerCompat(window, window.decorView).isAppearanceLightStatusBars = light
    }
}
