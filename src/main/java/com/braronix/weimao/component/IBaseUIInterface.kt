/*
 * Gives UI classes default methods for resource colors and top-anchored TSnackbars. Implementers
 * supply only getSnackView, which maps an optional pin view to the view a bar attaches to. snack
 * and snackAction call it, style the bar's background and text, and show it. The warning, error
 * and success helpers call snack with preset colors.
 */
package com.braronix.weimao.component

import android.graphics.Color
import android.text.TextUtils
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.androidadvance.topsnackbar.TSnackbar
import com.braronix.weimao.R
import com.braronix.weimao.WeimaoApp

interface IBaseUIInterface {

    /**
     * Resolves the color through WeimaoApp.shared, not through the implementer's own context.
     */
    fun getResColor(id:Int):Int{
        return ContextCompat.getColor(WeimaoApp.shared,id)
    }

    fun getSnackView(pinView: View?): View

    fun snack(text: CharSequence,
              pinView: View? = null,
              backgroundColor: Int = Color.argb(255, 61, 61, 61),
              textColor: Int = Color.WHITE,
              duration: Int = TSnackbar.LENGTH_LONG) {
        val snackbar = TSnackbar.make(getSnackView(pinView), text, duration)
        snackbar.view.setBackgroundColor(backgroundColor)
        // The as? cast yields null if the id is missing or is not a TextView. In that case the
        // text keeps the library's color instead of throwing.
        val textView = snackbar.view.findViewById(R.id.snackbar_text) as? TextView
        textView?.setTextColor(textColor)
        snackbar.show()
    }

    /**
     * The LENGTH_SHORT default differs from snack's LENGTH_LONG default.
     */
    fun snackWarning(text: CharSequence,
                     duration: Int = TSnackbar.LENGTH_SHORT, pinView: View? = null) {
        snack(text, pinView, getResColor(R.color.colorWarn), getResColor(R.color.white), duration)
    }

    fun snackError(text: CharSequence,
                   duration: Int = TSnackbar.LENGTH_SHORT, pinView: View? = null) {
        // Only the background is passed here, so the text falls back to snack's white default,
        // unlike snackWarning, which passes white from resources.
        snack(text, pinView,getResColor(R.color.colorRedFE),  duration = duration)
    }

    fun snackSuccess(text: CharSequence,
                     duration: Int = TSnackbar.LENGTH_SHORT, pinView: View? = null) {
        snack(text, pinView, getResColor(R.color.success_green), duration = duration)
    }

    fun snackAction(text: CharSequence,
                    pinView: View? = null,
                    button: CharSequence? = null,
                    backgroundColor: Int = Color.argb(255, 61, 61, 61),
                    textColor: Int = Color.WHITE,
                    actionColor: Int = textColor,
                    duration: Int = TSnackbar.LENGTH_INDEFINITE,
                    action: (() -> Unit)? = null) {
        val snackbar = TSnackbar.make(getSnackView(pinView), text, duration)
        snackbar.view.setBackgroundColor(backgroundColor)
        val textView = snackbar.view.findViewById(R.id.snackbar_text) as? TextView
        textView?.setTextColor(textColor)
        // A null or empty label adds no button, so action is ignored. A label with a null action
        // gives a button whose click runs nothing from here.
        if (!TextUtils.isEmpty(button)) {
            snackbar.setAction(button) { action?.invoke() }
            snackbar.setActionTextColor(actionColor)
        }
        snackbar.show()
    }
}
