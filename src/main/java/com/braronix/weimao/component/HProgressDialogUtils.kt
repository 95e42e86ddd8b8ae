/*
 * Keeps at most one dialog in a shared field: showing a new one first dismisses the old one,
 * progress updates go to whichever dialog is showing, and cancel clears the field.
 */
package com.braronix.weimao.component

import android.app.ProgressDialog
import android.content.Context

/**
 * One horizontal progress dialog (0..100) at a time, e.g. for the download of an update.
 */
@Suppress("DEPRECATION")
object HProgressDialogUtils {
    private var dialog: ProgressDialog? = null

    fun showHorizontalProgressDialog(context: Context, msg: String?, cancelable: Boolean) {
        // Dismisses any dialog still open, so the field never loses track of one that is showing.
        cancel()
        dialog = ProgressDialog(context).apply {
            setProgressStyle(ProgressDialog.STYLE_HORIZONTAL)
            max = 100
            setMessage(msg)
            setCancelable(cancelable)
            setCanceledOnTouchOutside(false)
            show()
        }
    }

    fun setProgress(progress: Int) {
        // Does nothing when no dialog is shown.
        dialog?.progress = progress
    }

    fun cancel() {
        dialog?.dismiss()
        // Cleared so later setProgress calls do nothing until the next show.
        dialog = null
    }
}
