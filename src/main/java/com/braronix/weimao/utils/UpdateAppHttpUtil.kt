/*
 * Implements the update library's HttpManager. GET and POST go through OkHttpUtils with the given
 * parameters and pass back either the response string or the exception's message. Downloads are
 * handed to FileDownload with the application context, so the library's file callback is driven by
 * DownloadManager events: start, progress as a fraction with the total bytes, and completion as a
 * content Uri or an error string.
 */
package com.braronix.weimao.utils

import android.net.Uri
import com.braronix.weimao.WeimaoApp
import com.vector.update_app.HttpManager
import com.zhy.http.okhttp.OkHttpUtils
import com.zhy.http.okhttp.callback.StringCallback
import com.zzwx.utils.Utility
import okhttp3.Call

class UpdateAppHttpUtil : HttpManager {

    override fun asyncGet(url: String, params: MutableMap<String, String>, callback: HttpManager.Callback) {
        OkHttpUtils.get()
                .url(url)
                .params(params)
                .build()
                .execute(object : StringCallback() {
                    override fun onError(call: Call?, e: Exception?) {
                        // The message is null when the exception is null or has no localized
                        // message.
                        callback.onError(e?.localizedMessage)
                    }

                    override fun onResponse(response: String?) {
                        callback.onResponse(response)
                    }

                })
    }

    override fun asyncPost(url: String, params: MutableMap<String, String>, callback: HttpManager.Callback) {
        OkHttpUtils.post()
                .url(url)
                .params(params)
                .build()
                .execute(object : StringCallback() {
                    override fun onError(call: Call?, e: Exception?) {
                        callback.onError(e?.localizedMessage)
                    }

                    override fun onResponse(response: String?) {
                        callback.onResponse(response)
                    }

                })
    }

    override fun download(url: String, path: String, filename: String, callback: HttpManager.FileCallback) {
        // The destination is the app name plus filename, relative to the public Downloads
        // directory, rather than the path argument.
        FileDownload().download(WeimaoApp.shared, url, Utility.getAppName(WeimaoApp.shared) + "/" + filename, object : FileDownload.DownloadListener {
            override fun onStart() {
                // Fires synchronously inside FileDownload.download once both of its listeners are
                // registered.
                callback.onBefore()
            }

            override fun onProgress(progress: Float, total: Long) {
                // Passes the fraction from 0 to 1 and the total bytes through unchanged, on the
                // main thread.
                callback.onProgress(progress, total)
            }

            override fun onComplete(file: Uri?) {
                // Hands over the content Uri from DownloadManager, not a file system path; a failed
                // download has none and is reported as an error.
                if (file == null) callback.onError("下载失败") else callback.onResponse(file)
            }
        })
    }

}
