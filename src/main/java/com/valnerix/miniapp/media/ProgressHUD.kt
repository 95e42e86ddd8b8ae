/*
 * Shows two loading dialogs over an Activity: a text spinner through the static MProgressDialog,
 * and a lazily built progress-bar dialog showing a percentage. Every show, update and dismiss goes
 * through ensureNotDestroy. Showing one kind first dismisses the other kind. Both dialogs are made
 * cancelable by reflecting into a private mDialog field.
 */
package com.valnerix.miniapp.media

import android.app.Activity
import android.app.Dialog
import android.os.Looper

import com.maning.mndialoglibrary.MProgressBarDialog
import com.maning.mndialoglibrary.MProgressDialog
import com.valnerix.miniapp.utils.Extension

class ProgressHUD(private val activity: Activity) {
    /**
     * Drops the call once the activity is finishing or destroyed; otherwise runs inline on the
     * main thread or posts via runOnUiThread, so callers on any thread can use it.
     */
    private fun ensureNotDestroy(callback: () -> Unit) {
        if (activity.isFinishing || activity.isDestroyed) {
            return
        }
        if (Looper.myLooper() == Looper.getMainLooper()) {
            callback()
        } else {
            activity.runOnUiThread { callback() }
        }
    }

    fun dismissHUD() {
        ensureNotDestroy {
            MProgressDialog.dismissProgress()
        }
    }

    fun dismissProgressHUD() {
        ensureNotDestroy {
            mProgressDialog?.dismiss()
        }
    }

    @Throws(IllegalAccessException::class, NoSuchFieldException::class)
    fun showHUD(text: String) {
        // Dismisses only when the lazy is already initialized, so it does not build the bar dialog
        // just to close it.
        if (Extension.isLazyInitialized(::mProgressDialog))
            mProgressDialog.dismiss()
        ensureNotDestroy {
            MProgressDialog.showProgress(activity, text)
        }
        val field = MProgressDialog::class.java.getDeclaredField("mDialog")
        field.isAccessible = true
        val dialog = field.get(mProgressDialog) as? Dialog
        dialog?.setCancelable(true)
        field.isAccessible = false
    }

    fun showProgressHUD(text: String = "") {
        MProgressDialog.dismissProgress()
        ensureNotDestroy {
            mProgressDialog.showProgress(0, text)
        }
    }

    fun updateProgressHUD(progress: Float, secondProgress: Float = 0f) {
        ensureNotDestroy {
            // Fractions 0..1 map to 0..100 and toInt truncates, e.g. 0.456 becomes 45 and shows
            // "45%".
            val progressVal = (progress * 100).toInt()
            val secondProgressVal = (secondProgress * 100).toInt()
            mProgressDialog.showProgress(progressVal, secondProgressVal, "$progressVal%")
        }
    }

    fun updateProgressHUD(progress: Float, secondProgress: Float = 0f, text: String) {
        ensureNotDestroy {
            val progressVal = (progress * 100).toInt()
            val secondProgressVal = (secondProgress * 100).toInt()
            mProgressDialog.showProgress(progressVal, secondProgressVal, text)
        }
    }

    /**
     * Built on first access; setCancelable(true) lets the back key close it.
     */
    private val mProgressDialog by lazy {
        val dialog =
            MProgressBarDialog.Builder(activity).setStyle(1)
                .build()
        val field = MProgressBarDialog::class.java.getDeclaredField("mDialog")
        field.isAccessible = true
        val progressDialog = field.get(dialog) as? Dialog
        progressDialog?.setCancelable(true)
        // Accessibility is restored after the field is read.
        field.isAccessible = false
        dialog
    }
}
