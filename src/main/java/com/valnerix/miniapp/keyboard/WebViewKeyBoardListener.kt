/*
 * Resizes the activity's first content child so it stays above the soft keyboard. register stores
 * that child and its FrameLayout params and hooks a global layout listener. On each layout pass,
 * the visible window frame height is compared with the last seen value. When it has changed, the
 * child's height is recomputed from the root view height minus any navigation bar, and the child
 * is laid out again.
 */
package com.valnerix.miniapp.keyboard

import android.app.Activity
import android.graphics.Rect
import android.os.Build
import android.provider.Settings
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import java.util.Locale

/**
 * register needs the content frame to already hold a child; with none, getChildAt gives null and
 * the !! throws. getInstance returns a new listener on every call.
 */
class WebViewKeyBoardListener(private val activity: Activity) {
    private var mChildOfContent: View? = null
    /**
     * Visible frame height at the last resize; it starts at 0, so the first layout pass with a
     * nonzero height always recomputes.
     */
    private var usableHeightPrevious = 0
    private var frameLayoutParams: FrameLayout.LayoutParams? = null
    private fun checkDeviceHasNavigationBar(): Boolean {
        val resources = activity.resources
        // Starts from the framework's config_showNavigationBar flag; if that resource is missing
        // the result stays false.
        val id = resources.getIdentifier("config_showNavigationBar", "bool", "android")
        var hasNavigationBar = false
        if (id > 0) {
            hasNavigationBar = resources.getBoolean(id)
        }
        // The SystemProperties value overrides the resource: "1" clears the flag, "0" sets it, and
        // any other value leaves it. A reflection failure prints the trace and keeps the resource
        // result.
        try {
            val c = Class.forName("android.os.SystemProperties")
            val m = c.getMethod("get", String::class.java)
            val navBarOverride = m.invoke(c, "qemu.hw.mainkeys") as String
            if ("1" == navBarOverride) {
                hasNavigationBar = false
            } else if ("0" == navBarOverride) {
                hasNavigationBar = true
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return hasNavigationBar
    }

    private fun computeUsableHeight(): Int {
        val r = Rect()
        mChildOfContent!!.getWindowVisibleDisplayFrame(r)
        return r.height()
    }

    private fun getNavHeight(): Int {
        val resources = activity.resources
        val resourceId = resources.getIdentifier("navigation_bar_height",
                "dimen", "android")
        // Gives 0 when the dimension resource is missing or the bar is judged hidden, so the whole
        // root height counts as usable.
        return if (resourceId > 0 && isNavigationBarShowing()) {
            resources.getDimensionPixelSize(resourceId)
        } else {
            0
        }
    }

    /**
     * 判断是否存在导航栏
     */
    private fun isNavigationBarShowing(): Boolean {
        if (!checkDeviceHasNavigationBar() || Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return false
        }
        //获取是否存在NavigationBar
        //判断手机型号
        val brand = Build.BRAND //获取手机厂商
        // Picks a brand-specific Settings.Global key; HUAWEI and unknown brands share the same
        // key.
        val forceNavigationBarKey = if (brand.uppercase(Locale.ROOT) == "HUAWEI") {
            "navigationbar_is_min"
        } else if (brand.uppercase(Locale.ROOT) == "XIAOMI") {
            "force_fsg_nav_bar"
        } else if (brand.uppercase(Locale.ROOT) == "VIVO" || brand.uppercase(Locale.ROOT) == "OPPO") {
            "navigation_gesture_on"
        } else {
            "navigationbar_is_min"
        }
        //判断窗口是否为全屏模式
        val flags = activity.window.attributes.flags
        val fullScreen = flags and WindowManager.LayoutParams.FLAG_FULLSCREEN
        var result = 0
        // This matches only when the flag is set. A fullscreen window
        // counts as having no navigation bar.
        if (fullScreen == WindowManager.LayoutParams.FLAG_FULLSCREEN) { //表示全屏模式
            result = 1
        }
        // The bar counts as showing only if the key reads 0 (a missing key also reads 0) and the
        // window is not fullscreen.
        return (Settings.Global.getInt(activity.contentResolver, forceNavigationBarKey, 0)
                == 0) && result == 0
    }

    private fun possiblyResizeChildOfContent() {
        val usableHeightNow = computeUsableHeight()
        // Runs on every global layout pass but acts only when the visible height changed, so the
        // requestLayout below does not keep triggering new resizes.
        if (usableHeightNow != usableHeightPrevious) {
            //获取屏幕的高度（去除导航栏高度）
            val usableHeightSansKeyboard = mChildOfContent!!.rootView.height - getNavHeight()
            val heightDifference = usableHeightSansKeyboard - usableHeightNow
            //高度差超过整体高度的1/4说明键盘正在显示
            if (heightDifference > usableHeightSansKeyboard / 4) {
                frameLayoutParams!!.height = usableHeightSansKeyboard - heightDifference
            } else {
                frameLayoutParams!!.height = usableHeightSansKeyboard
            }
            mChildOfContent!!.requestLayout()
            //新的值变为旧的值进行下次的计算
            usableHeightPrevious = usableHeightNow
        }
    }

    fun register() {
        val content = activity.findViewById<View>(android.R.id.content) as FrameLayout
        mChildOfContent = content.getChildAt(0)
        // The listener is added before frameLayoutParams is assigned, but it fires only on a later
        // layout pass, by which time the params are set.
        mChildOfContent!!.viewTreeObserver.addOnGlobalLayoutListener { possiblyResizeChildOfContent() }
        val layoutParams = mChildOfContent!!.layoutParams
        // The cast holds because the child sits inside the FrameLayout content view. The params
        // object is changed in place, so new heights apply on requestLayout.
        frameLayoutParams = layoutParams as FrameLayout.LayoutParams
    }

    companion object {
        fun getInstance(activity: Activity): WebViewKeyBoardListener {
            return WebViewKeyBoardListener(activity)
        }
    }
}
