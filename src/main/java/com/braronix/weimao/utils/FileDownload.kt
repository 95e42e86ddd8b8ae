/*
 * Downloads a URL into the public Downloads directory through the system DownloadManager and
 * reports progress and completion to a DownloadListener. download enqueues the request and keeps
 * its id, then registers two listeners that both filter on that id: a ContentObserver on the
 * downloads content Uri that reads the row's status and byte counts, and a BroadcastReceiver for
 * ACTION_DOWNLOAD_COMPLETE that resolves the finished file's Uri. Progress and completion are
 * posted through a main-looper Handler, so the listener gets them on the main thread. The observer
 * unregisters itself once the status is successful or failed, and the receiver unregisters itself
 * after the broadcast for its own id.
 */
package com.braronix.weimao.utils

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.database.ContentObserver
import android.database.Cursor
import android.net.Uri
import android.os.Environment
import android.os.Handler
import android.os.Looper
import com.zzwx.log.log

class FileDownload {
    fun download(context: Context, url: String, path: String, listener: DownloadListener) {
        val downloadManager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager

        val mainLooper = Looper.getMainLooper()
        val handler = Handler(mainLooper)

        val uri = Uri.parse(url)
        val request = DownloadManager.Request(uri)
        // path is relative to the public Downloads directory and may contain subfolders, for
        // example "AppName/update.apk".
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, path)
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE)

        // Enqueue a new download call.
        val rid = downloadManager.enqueue(request)
        log.e("【FileDownload】rid: $rid")

        // Monitor download and stop observing when done.
        val onDownloadComplete = object : BroadcastReceiver() {
            override fun onReceive(ctx: Context, intent: Intent?) {
                // id is null when the intent is null and -1 when the extra is missing, and neither
                // equals rid, so past the next check id is non-null.
                val id = intent?.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L)
                if (id != rid) return
                log.i("【FileDownload】download success: $id")

                log.i(intent)
                if (intent?.action == DownloadManager.ACTION_DOWNLOAD_COMPLETE) {
                    // The Uri is null for a download that did not succeed, and it is passed on
                    // unchanged as the failure signal.
                    val uri = downloadManager.getUriForDownloadedFile(id!!)
                    log.i("【FileDownload】download result $uri")
                    handler.post {
                        listener.onComplete(uri)
                    }
                }
                // The receiver unregisters itself after the broadcast for this download.
                context.unregisterReceiver(this)
            }
        }

        // Its onChange is dispatched through the main-looper handler, so the cursor work runs on
        // the main thread.
        val observer = object : ContentObserver(handler) {
            override fun onChange(selfChange: Boolean) {
                super.onChange(selfChange)
                // Changes to any download under the observed tree trigger this callback, so the
                // query filters down to this download's row by rid.
                val cursor: Cursor? = downloadManager.query(DownloadManager.Query().setFilterById(rid))
                if (cursor != null && cursor.moveToFirst()) {
                    try {
                        val downloadStatus = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS))
                        if (downloadStatus == DownloadManager.STATUS_SUCCESSFUL || downloadStatus == DownloadManager.STATUS_FAILED) {
                            log.w("【FileDownload】finish observer")
                            // Stops observing on success or failure; the progress read from this
                            // same change is still posted below.
                            context.contentResolver.unregisterContentObserver(this)
                        }
                        // Get download progress
                        val currentBytes =
                                cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR))
                        val totalBytes = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES))
                        // Gives a fraction of the total size, for example 512 of 2048 bytes gives
                        // 0.25.
                        val progress = currentBytes.toFloat() / totalBytes.toFloat()
                        log.w("【FileDownload】progress: $progress current: $currentBytes, total: $totalBytes")

                        handler.post {
                            listener.onProgress(progress, totalBytes)
                        }
                    } catch (e: Exception) {
                    }
                } else {
                    log.w("【FileDownload】cursor is null")
                }
                // Closes the cursor on both branches, including after a swallowed exception.
                cursor?.close()
            }

        }

        // notifyForDescendants is true, so changes to individual download rows under this Uri also
        // reach the observer.
        context.contentResolver.registerContentObserver(Uri.parse("content://downloads/my_downloads"), true, observer)
        context.registerReceiver(onDownloadComplete, IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE))
        // onStart runs on the caller's thread, not through the handler, after both listeners are
        // registered.
        listener.onStart()
    }

    /**
     * onProgress receives the downloaded fraction and the total size in bytes, and both later
     * callbacks arrive on the main thread.
     */
    interface DownloadListener {
        /**
         * 下载开始
         * */
        fun onStart()
        /**
         * 下载进度
         * */
        fun onProgress(progress: Float, total: Long)
        /**
         * 下载完成; file is null when the download failed.
         * */
        fun onComplete(file: Uri?)
    }
}
