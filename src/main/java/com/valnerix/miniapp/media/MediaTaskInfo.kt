/*
 * Base class for one media upload. It tracks the upload state, runs a blocking upload of the URI
 * through the app protocol, and keeps the returned URL. Subclasses may replace the upload and
 * extend the JSON built from the result.
 */
package com.valnerix.miniapp.media

import android.net.Uri
import com.valnerix.miniapp.MiniApp
import org.json.JSONObject

abstract class MediaTaskInfo(val uri: Uri) {
    val taskState = TaskState(TaskState.STATE_IDLE)
    var remoteUrl: String? = null

    open fun onTask(callback: (Float) -> Unit): Boolean {
        taskState.state = TaskState.STATE_RUNNING
        remoteUrl = MiniApp.instance.protocol.syncRequest(uri, callback)
        return if (remoteUrl != null) {
            taskState.state = TaskState.STATE_COMPLETED
            true
        } else {
            taskState.state = TaskState.STATE_ERROR
            false
        }
    }

    /**
     * url appears only after a successful upload; before that the object is empty.
     */
    open fun build(): JSONObject {
        return JSONObject().apply {
            remoteUrl?.let {
                put("url", it)
            }
        }
    }
}
