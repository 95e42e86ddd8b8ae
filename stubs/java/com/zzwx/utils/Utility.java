// Stand-in for the unserved library "zzwx utils" (com.zzwx.utils): a small working replacement on
// PackageManager, Context directories and android.graphics, written from this app's calls.
package com.zzwx.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.Size;

import androidx.core.content.pm.PackageInfoCompat;

import java.io.ByteArrayOutputStream;
import java.io.File;

public final class Utility {
    private Utility() {}

    private static PackageInfo packageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String getAppVersionName(Context context) {
        return packageInfo(context).versionName;
    }

    public static long getAppVersionCode(Context context) {
        return PackageInfoCompat.getLongVersionCode(packageInfo(context));
    }

    public static String getAppName(Context context) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    public static File getAppCacheDir(Context context, String child) {
        return new File(context.getCacheDir(), child);
    }

    public static File getAppDataDir(Context context) {
        return context.getFilesDir();
    }

    /** The size of a width x height image scaled to fit inside a maxWidth x maxHeight box, keeping its ratio. */
    public static Size getImageHeight(int width, int height, int maxWidth, int maxHeight) {
        float scale = Math.min(maxWidth / (float) width, maxHeight / (float) height);
        return new Size(Math.max(1, Math.round(width * scale)), Math.max(1, Math.round(height * scale)));
    }

    public static final class ImageUtil {
        private ImageUtil() {}

        /** Always a new bitmap, so the caller may recycle it. */
        public static Bitmap drawableToBitmap(Drawable drawable) {
            int w = Math.max(1, drawable.getIntrinsicWidth()), h = Math.max(1, drawable.getIntrinsicHeight());
            Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, w, h);
            drawable.draw(canvas);
            return bitmap;
        }

        public static Bitmap zoomBitmap(Bitmap bitmap, int width, int height) {
            return Bitmap.createScaledBitmap(bitmap, width, height, true);
        }

        public static byte[] bitmapToByteArray(Bitmap bitmap) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            return out.toByteArray();
        }
    }
}
