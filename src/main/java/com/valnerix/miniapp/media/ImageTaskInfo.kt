/*
 * Wraps one picked image as an upload task. It reads the image's pixel size and byte size up front
 * and adds them to the task's JSON. When the matcher returns a target size, onTask decodes the
 * full image, scales it and uploads the encoded bytes itself. Otherwise it falls back to the base
 * upload of the original URI.
 */
package com.valnerix.miniapp.media

import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.OpenableColumns
import android.util.Size
import androidx.core.net.toFile
import com.valnerix.miniapp.MiniApp
import com.valnerix.miniapp.utils.Extension
import com.zzwx.utils.Utility
import java.io.ByteArrayInputStream
import org.json.JSONObject

class ImageTaskInfo(context: Context, uri: Uri, val matcher: VideoChooser.ImageSizeMatcher?): MediaTaskInfo(uri) {
    val fileSize: Long
    val width: Int
    val height: Int

    init {
        // inJustDecodeBounds fills only outWidth and outHeight without allocating pixels, so
        // building the task stays cheap for large images.
        val options = BitmapFactory.Options().apply {
            inJustDecodeBounds = true
        }
        if (uri.scheme == "file") {
            BitmapFactory.decodeFile(uri.toFile().absolutePath, options)
            fileSize = uri.toFile().length()
        } else {
            val stream = context.contentResolver.openInputStream(uri)
            BitmapFactory.decodeStream(stream, null, options)
            // For non-file URIs the size is the provider's SIZE column; a missing row gives 0.
            fileSize = context.contentResolver.query(uri, arrayOf(OpenableColumns.SIZE), null, null, null)
                ?.use { if (it.moveToFirst()) it.getLong(0) else 0L } ?: 0L
            try {
                stream?.close()
            } catch (ignore: Exception) {}
        }
        width = options.outWidth
        height = options.outHeight
    }

    override fun build(): JSONObject {
        return super.build().apply {
            put("width", width)
            put("height", height)
            // The byte count in MiB: 3,145,728 bytes gives 3.0.
            put("fileSize", fileSize / 1024.0 / 1024.0)
        }
    }

    override fun onTask(callback: (Float) -> Unit): Boolean {
        val size = Size(width, height)
        // Resizing is skipped both when there is no matcher and when the matcher returns null.
        val matchSize = matcher?.getMatchSize(size)
        if (matchSize != null) {
            taskState.state = TaskState.STATE_RUNNING
            val options = BitmapFactory.Options().apply {
                inJustDecodeBounds = false
            }
            // Opens the URI through the application's content resolver here, not the context
            // passed to the constructor.
            val stream = MiniApp.getApp().contentResolver.openInputStream(uri)
            val bitmap = BitmapFactory.decodeStream(stream, null, options)
            try {
                stream?.close()
            } catch (ignore: java.lang.Exception) { }
            val zoomBitmap = Utility.ImageUtil.zoomBitmap(bitmap, matchSize.width, matchSize.height)
            bitmap?.recycle()
            val input = Utility.ImageUtil.bitmapToByteArray(zoomBitmap)
            if (!zoomBitmap.isRecycled) {
                zoomBitmap.recycle()
            }
            val inputStream = ByteArrayInputStream(input)
            // The file name is the MD5 of the encoded bytes plus .png, so identical output gets
            // the same name. This path never calls the progress callback.
            remoteUrl = MiniApp.instance.protocol.syncRequest(Extension.Digest.getMd5(input) + ".png", inputStream)
            try {
                inputStream.close()
            } catch (ignore: Exception) {}
            taskState.state = if (remoteUrl != null) TaskState.STATE_COMPLETED else TaskState.STATE_ERROR
            return remoteUrl != null
        }
        // Images that are not resized upload from the original URI and report progress.
        return super.onTask(callback)
    }

}
