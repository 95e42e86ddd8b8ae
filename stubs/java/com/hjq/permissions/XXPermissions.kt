// Stand-in for the unserved library "XXPermissions" (com.hjq.permissions): a small working
// replacement on ContextCompat and the androidx Activity Result API, written from this app's calls.
package com.hjq.permissions

import android.content.Context
import android.content.ContextWrapper
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

/**
 * with(context).permission(..).request(callback): the missing permissions are asked for through a
 * headless fragment on the context's FragmentActivity; callbacks run on the main thread.
 */
class XXPermissions private constructor(private val context: Context) {
    private val permissions = LinkedHashSet<String>()

    fun permission(vararg permissions: String) = apply { this.permissions.addAll(permissions) }

    @JvmName("permissionArray")
    fun permission(permissions: Array<String>) = permission(*permissions)

    fun request(callback: OnPermissionCallback) {
        val requested = permissions.toList()
        val run = Runnable {
            val missing = requested.filterNot { isGranted(context, it) }
            val activity = findActivity(context)
            when {
                missing.isEmpty() -> callback.onGranted(requested, true)
                activity == null || activity.isFinishing -> callback.onDenied(missing, false)
                else -> activity.supportFragmentManager.beginTransaction()
                    .add(PermissionFragment().also { it.start(missing) { deliver(activity, requested, callback) } }, null)
                    .commitAllowingStateLoss()
            }
        }
        if (Looper.myLooper() == Looper.getMainLooper()) run.run() else Handler(Looper.getMainLooper()).post(run)
    }

    private fun deliver(activity: FragmentActivity, requested: List<String>, callback: OnPermissionCallback) {
        val (granted, denied) = requested.partition { isGranted(activity, it) }
        if (granted.isNotEmpty()) callback.onGranted(granted, denied.isEmpty())
        if (denied.isNotEmpty()) {
            callback.onDenied(denied, denied.any { !ActivityCompat.shouldShowRequestPermissionRationale(activity, it) })
        }
    }

    /** Asks once, then removes itself. Recreated without a request (after a config change), it just leaves. */
    class PermissionFragment : Fragment() {
        private var permissions: Array<String>? = null
        private var onResult: (() -> Unit)? = null
        private val launcher = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
            remove()
            onResult?.invoke()
        }

        internal fun start(permissions: List<String>, onResult: () -> Unit) {
            this.permissions = permissions.toTypedArray()
            this.onResult = onResult
        }

        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            val permissions = permissions
            if (permissions == null) remove() else launcher.launch(permissions)
        }

        private fun remove() = parentFragmentManager.beginTransaction().remove(this).commitAllowingStateLoss()
    }

    companion object {
        @JvmStatic
        fun with(context: Context) = XXPermissions(context)

        @JvmStatic
        fun isGranted(context: Context, vararg permissions: String) = permissions.all {
            obsolete(context, it) || ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
        }

        /** Storage permissions the system no longer grants once the device and the app's target reach that level. */
        private fun obsolete(context: Context, permission: String): Boolean {
            val level = when (permission) {
                Permission.WRITE_EXTERNAL_STORAGE -> Build.VERSION_CODES.R
                Permission.READ_EXTERNAL_STORAGE -> Build.VERSION_CODES.TIRAMISU
                else -> return false
            }
            return Build.VERSION.SDK_INT >= level && context.applicationInfo.targetSdkVersion >= level
        }

        private fun findActivity(context: Context): FragmentActivity? = when (context) {
            is FragmentActivity -> context
            is ContextWrapper -> findActivity(context.baseContext)
            else -> null
        }
    }
}
