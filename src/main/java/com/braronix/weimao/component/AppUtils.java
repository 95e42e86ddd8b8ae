/*
 * Converts lengths between dp and pixels using the display density, and reads the screen's width
 * and height in pixels. The two conversions fall back to a density of 1 when the density can't be
 * read, and the two size methods return 0 when no window manager is available.
 */
package com.braronix.weimao.component;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;

public class AppUtils {

    public static int dp2px(Context context, float dpValue) {
        float scale;
        try {
            scale = context.getResources().getDisplayMetrics().density;
        } catch (Exception e) {
            // If the density can't be read, for example with a null context, the dp value is only
            // truncated, as if the density were 1.
            return (int) dpValue;
        }
        // Adding 0.5 before the cast rounds to the nearest pixel for non-negative input. For
        // example, 10dp at density 2.75 gives 27.5 + 0.5, which becomes 28.
        return (int) (dpValue * scale + 0.5f);
    }

    public static int px2dp(Context context, float pxValue) {
        float scale;
        try {
            scale = context.getResources().getDisplayMetrics().density;
        } catch (Exception e) {
            return (int) pxValue;
        }
        // Same rounding in reverse: 100px at density 3.0 gives 33.33 + 0.5, which becomes 33.
        return (int) (pxValue / scale + 0.5f);
    }

    public static int getPhoneWidthPixels(Context context) {
        WindowManager wm = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics disMetrics = new DisplayMetrics();
        // Without a window manager the fresh metrics are never filled, so the int field returned
        // stays at its default of 0.
        if (wm != null) {
            wm.getDefaultDisplay().getMetrics(disMetrics);
        }
        return disMetrics.widthPixels;
    }

    public static int getPhoneHeightPixels(Context context) {
        WindowManager wm = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics disMetrics = new DisplayMetrics();
        if (wm != null) {
            wm.getDefaultDisplay().getMetrics(disMetrics);
        }
        return disMetrics.heightPixels;
    }

}
