/*
 * Describes how a web page's bars are shown: whether the navigation and app bars are hidden, the
 * app bar color, its background styles and whether status bar text is dark. from builds a
 * PageStyle from page JSON and falls back to the config's showNavigationBar defaults.
 * writeToParcel and CREATOR carry it through a Parcel in one fixed field order.
 */
package com.valnerix.miniapp.config

import android.graphics.Color
import android.os.Parcel
import android.os.Parcelable

import androidx.core.graphics.ColorUtils

import org.json.JSONObject

data class PageStyle (
    val hideNavBar: Boolean = false,
    val hideAppBar: Boolean = false,
    val appBarColor: Int? = null,
    val darkStatusBarText: Boolean? = null,
    val appBarStyle: BackgroundStyle? = null,
    val toolbarStyle: BackgroundStyle? = null,
): Parcelable {
    companion object {
        /**
         * Any key missing from jsonStyle takes the config's showNavigationBar value, or false when
         * config or that style is null.
         */
        fun from(jsonStyle: JSONObject, config: WebConfig?): PageStyle {
            val hideNavigationBar = config?.showNavigationBar()?.hideNavBar ?: false
            val hideNavBar = jsonStyle.optBoolean("hideNavBar", hideNavigationBar)
            val hideAppBar = jsonStyle.optBoolean("hideAppBar", config?.showNavigationBar()?.hideAppBar ?: false)
            var appBarColor: Int? = null
            // parseColor throws on an unparseable appBarColor. The exception is swallowed, so
            // appBarColor stays null.
            try {
                appBarColor = Color.parseColor(jsonStyle.optString("appBarColor"))
            } catch (e: Exception) { }

            // The lowercase "appbar" key wins when both spellings are present.
            val appBarStyle = jsonStyle.optJSONObject("appbar") ?: jsonStyle.optJSONObject("appBar")
            val appBarBackground = if (appBarStyle != null) BackgroundStyle.from(appBarStyle) else null

            val toolbarStyle  = jsonStyle.optJSONObject("toolbar")
            val toolbarBackground = if (toolbarStyle != null) BackgroundStyle.from(toolbarStyle) else null

            // An explicit darkStatusBarText wins. Otherwise the app bar color decides, then the
            // mean luminance of the gradient colors, and with neither the text defaults to dark.
            // For example, a black-to-white gradient averages 0.5, which is not above 0.5, so the
            // text is light.
            val darkText = if (jsonStyle.has("darkStatusBarText")) {
                jsonStyle.optBoolean("darkStatusBarText")
            } else if (appBarColor != null){
                val appBarLuminance = ColorUtils.calculateLuminance(appBarColor)
                isDarkText(appBarLuminance)
            }
            else if (appBarBackground is BackgroundStyle.Gradient && appBarBackground.colors.isNotEmpty()) {
                var appBarLuminance = 0.0
                appBarBackground.colors.forEach { color -> appBarLuminance += ColorUtils.calculateLuminance(color) }
                appBarLuminance /= appBarBackground.colors.size
                isDarkText(appBarLuminance)
            }
            else true

            return PageStyle(
                hideNavBar = hideNavBar,
                hideAppBar = hideAppBar,
                appBarColor = appBarColor,
                appBarStyle = appBarBackground,
                toolbarStyle = toolbarBackground,
                darkStatusBarText = darkText,
            )
        }

        /**
         * Averages the luminance of the given colors and returns true only when the mean is
         * strictly above 0.5. With no colors it returns false. Colors with luminance 0.2, 0.6 and
         * 1.0 average 0.6, which gives true.
         */
        fun isStatusBarLight(vararg color: Int): Boolean {
            var darkText = false
            if (color.isNotEmpty()) {
                var appBarLuminance = 0.0
                color.forEach { value -> appBarLuminance += ColorUtils.calculateLuminance(value) }
                appBarLuminance /= color.size
                darkText = isDarkText(appBarLuminance)
            }

            return darkText
        }

        private fun isDarkText(bgLuminance: Double): Boolean = bgLuminance > 0.5

        @JvmField
        val CREATOR: Parcelable.Creator<PageStyle> = object : Parcelable.Creator<PageStyle> {
            override fun createFromParcel(`in`: Parcel): PageStyle {
                // Reads fields in the order writeToParcel writes them. Each nullable Int or
                // Boolean comes after a presence flag, where 0 means null.
                return PageStyle(
                    `in`.readInt() != 0,
                    `in`.readInt() != 0,
                    if (`in`.readInt() == 0) null else `in`.readInt(),
                    if (`in`.readInt() == 0) null else `in`.readInt() != 0,
                    `in`.readParcelable(PageStyle::class.java.classLoader),
                    `in`.readParcelable(PageStyle::class.java.classLoader),
                )
            }

            override fun newArray(size: Int): Array<PageStyle?> {
                return arrayOfNulls(size)
            }
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * This order must match createFromParcel. Changing one side alone misaligns every later read.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(if (hideNavBar) 1 else 0)
        dest.writeInt(if (hideAppBar) 1 else 0)
        appBarColor?.run {
            dest.writeInt(1)
            dest.writeInt(this)
        } ?: run {
            dest.writeInt(0)
        }
        darkStatusBarText?.run {
            dest.writeInt(1)
            dest.writeInt(if (this) 1 else 0)
        } ?: run {
            dest.writeInt(0)
        }

        dest.writeParcelable(appBarStyle, flags)
        dest.writeParcelable(toolbarStyle, flags)
    }
}
