package com.valnerix.miniapp.media

import android.net.Uri
import com.valnerix.miniapp.MiniApp
import org.json.JSONObject

abstract class MediaTaskInfo(val uri: Uri) {
    val taskState = TaskState(0)
    var remoteUrl: String? = null

    /**
     * Blocking upload. The state moves from 0 to 1 while running, then to 2 when a URL is
     * returned, or to 8 on null.
     */
    open fun onTask(callback: (Float) -> Unit): Boolean {
        taskState.state = 1
        remoteUrl = MiniApp.instance.protocol.syncRequest(uri, callback)
        return if (remoteUrl != null) {
            taskState.state = 2
            true
        } else {
            taskState.state = 8
            false
        }
    }

    open fun build(): JSONObject {
        return JSONObject().apply {
            // The "url" key is left out until an upload returns a URL.
            remoteUrl?.let {
                put("url", it)
            }
        }
    }
}
