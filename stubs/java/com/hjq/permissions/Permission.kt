// Stand-in for the unserved library "XXPermissions" (com.hjq.permissions): a small working
// replacement, written from this app's calls.
package com.hjq.permissions

import android.Manifest

object Permission {
    const val CAMERA = Manifest.permission.CAMERA
    const val RECORD_AUDIO = Manifest.permission.RECORD_AUDIO
    const val READ_EXTERNAL_STORAGE = Manifest.permission.READ_EXTERNAL_STORAGE
    const val WRITE_EXTERNAL_STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE
}
