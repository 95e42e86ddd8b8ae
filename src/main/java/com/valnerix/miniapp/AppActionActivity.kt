/*
 * Runs a permission request or a file chooser in a screen of its own. start puts the Action in the
 * intent, onCreate dispatches on it, and the matching result callback hands the answer to the
 * listener stored in the companion, then clears the listener and finishes. The listener must be
 * set before start. Since each kind has a single static slot, only one request of a kind can await
 * its answer at a time.
 */
package com.valnerix.miniapp

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.core.app.ActivityCompat
import androidx.core.os.bundleOf
import com.valnerix.miniapp.chrome.Action
import com.valnerix.miniapp.chrome.AppFileChooser

/**
 * Transparent helper screen: runs one [Action] (a permission request or a chooser intent) and hands
 * the answer to the static listener, then closes.
 */
class AppActionActivity : Activity() {

    interface ChooserListener {
        fun onChoiceResult(requestCode: Int, resultCode: Int, data: Intent?)
    }

    interface PermissionListener {
        fun onRequestPermissionsResult(permissions: Array<out String>, grantResults: IntArray, extras: Bundle)
    }

    /**
     * Lazy, so the extra is read once; a missing or wrong-typed extra gives null, and onCreate
     * then closes the screen.
     */
    private val action by lazy { intent.getSerializableExtra(KEY_ACTION) as? Action }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // On recreation the request sent by the first creation is not sent again.
        if (savedInstanceState != null) return
        val action = action
        when (action?.action) {
            ACTION_PERMISSION -> ActivityCompat.requestPermissions(this, action.permissions ?: arrayOf(), REQUEST_PERMISSION)
            ACTION_FILE -> startActivityForResult(
                intent.getParcelableExtra(KEY_FILE_CHOOSER_INTENT), AppFileChooser.REQUEST_CODE
            )
            else -> finish()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // The action's fromIntention travels back in the extras, 0 when there is no action.
        permissionListener?.onRequestPermissionsResult(
            permissions, grantResults, bundleOf(KEY_FROM_INTENTION to (action?.fromIntention ?: 0))
        )
        // Cleared after one use, so each request must register its listener again.
        permissionListener = null
        finish()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any result code, cancel included, reaches the listener along with the chooser's request
        // code.
        chooserListener?.onChoiceResult(requestCode, resultCode, data)
        chooserListener = null
        finish()
    }

    companion object {
        private const val KEY_ACTION = "KEY_ACTION"
        private const val KEY_FILE_CHOOSER_INTENT = "KEY_FILE_CHOOSER_INTENT"
        private const val KEY_FROM_INTENTION = "KEY_FROM_INTENTION"
        const val ACTION_PERMISSION = 1
        const val ACTION_FILE = 5
        /**
         * A request code, separate from ACTION_PERMISSION even though the values are equal.
         */
        private const val REQUEST_PERMISSION = 1

        var chooserListener: ChooserListener? = null

        var permissionListener: PermissionListener? = null

        fun start(activity: Activity, action: Action) {
            activity.startActivity(Intent(activity, AppActionActivity::class.java).putExtra(KEY_ACTION, action))
        }
    }
}
