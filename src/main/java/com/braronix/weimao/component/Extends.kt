/*
 * Extension helpers that show a short TastyToast in one of six styles, from either a Context or a
 * Fragment. The Context versions show immediately. The Fragment versions first check the host
 * activity and silently drop the message when it is null, finishing or destroyed, so a callback
 * that arrives after the screen has closed shows nothing.
 */
package com.braronix.weimao.component

import android.content.Context
import androidx.fragment.app.Fragment
import com.sdsmdg.tastytoast.TastyToast

/**
 * Every helper here uses LENGTH_SHORT; the only difference between them is the TastyToast style
 * constant.
 */
fun Context.toastError(msg: String) {
    TastyToast.makeText(this, msg, TastyToast.LENGTH_SHORT, TastyToast.ERROR).show()
}

fun Context.toastWarning(msg: String) {
    TastyToast.makeText(this, msg, TastyToast.LENGTH_SHORT, TastyToast.WARNING).show()
}

fun Context.toastInfo(msg: String) {
    TastyToast.makeText(this, msg, TastyToast.LENGTH_SHORT, TastyToast.INFO).show()
}

fun Context.toastSuccess(msg: String) {
    TastyToast.makeText(this, msg, TastyToast.LENGTH_SHORT, TastyToast.SUCCESS).show()
}

fun Context.toastConfuse(msg: String) {
    TastyToast.makeText(this, msg, TastyToast.LENGTH_SHORT, TastyToast.CONFUSING).show()
}

fun Context.toast(msg: String) {
    TastyToast.makeText(this, msg, TastyToast.LENGTH_SHORT, TastyToast.DEFAULT).show()
}

/**
 * When the guard fails, nothing is shown and nothing is thrown, so callers need no lifecycle check
 * of their own.
 */
fun Fragment.toastError(msg: String) {
    val activity = this.activity
    if (activity != null && !activity.isFinishing && !activity.isDestroyed) {
        TastyToast.makeText(this.context, msg, TastyToast.LENGTH_SHORT, TastyToast.ERROR).show()
    }

}

fun Fragment.toastWarning(msg: String) {
    val activity = this.activity
    if (activity != null && !activity.isFinishing && !activity.isDestroyed) {
        TastyToast.makeText(this.context, msg, TastyToast.LENGTH_SHORT, TastyToast.WARNING).show()
    }
}

fun Fragment.toastInfo(msg: String) {
    val activity = this.activity
    if (activity != null && !activity.isFinishing && !activity.isDestroyed) {
        TastyToast.makeText(this.context, msg, TastyToast.LENGTH_SHORT, TastyToast.INFO).show()
    }
}

fun Fragment.toastSuccess(msg: String) {
    val activity = this.activity
    if (activity != null && !activity.isFinishing && !activity.isDestroyed) {
        TastyToast.makeText(this.context, msg, TastyToast.LENGTH_SHORT, TastyToast.SUCCESS).show()
    }
}

fun Fragment.toastConfuse(msg: String) {
    val activity = this.activity
    if (activity != null && !activity.isFinishing && !activity.isDestroyed) {
        TastyToast.makeText(this.context, msg, TastyToast.LENGTH_SHORT, TastyToast.CONFUSING).show()
    }
}

fun Fragment.toast(msg: String) {
    val activity = this.activity
    if (activity != null && !activity.isFinishing && !activity.isDestroyed) {
        TastyToast.makeText(this.context, msg, TastyToast.LENGTH_SHORT, TastyToast.DEFAULT)
            .show()
    }
}
