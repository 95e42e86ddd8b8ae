/*
 * Describes one video upload. The constructor reads duration, width and height through
 * MediaMetadataRetriever and the byte size from the file Uri, and build adds these to the base
 * JSON. onTask runs the base upload, then, when remoteUrl is set, grabs a frame, uploads it as a
 * PNG named by its MD5 and keeps the returned address as the cover.
 */
package com.valnerix.miniapp.media

import android.media.MediaMetadataRetriever
import android.net.Uri
import androidx.core.net.toFile
import com.valnerix.miniapp.MiniApp
import com.valnerix.miniapp.utils.Extension
import com.zzwx.utils.Utility
import org.json.JSONObject
import java.io.ByteArrayInputStream
import java.io.IOException

/**
 * Throws when the Uri isn't a file Uri or can't be read. Any missing metadata key becomes 0.
 */
class VideoTaskInfo @Throws(IOException::class) constructor(uri: Uri) : MediaTaskInfo(uri) {
    val duration: Long
    val width: Int
    val height: Int
    val fileSize: Long
    var imageUrl: String? = null

    init {
        val mmr = MediaMetadataRetriever()
        try {
            mmr.setDataSource(MiniApp.app, uri)
            duration = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLong() ?: 0
            width = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)?.toInt() ?: 0
            height = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)?.toInt() ?: 0
            fileSize = uri.toFile().length()
        } finally {
            // Released even when reading fails, so a failed constructor doesn't keep the retriever
            // open.
            mmr.release()
        }
    }

    override fun build(): JSONObject {
        return super.build().apply {
            put("width", width)
            put("height", height)
            // Bytes become MiB (5242880 gives 5.0) and milliseconds become seconds (1500 gives
            // 1.5).
            put("fileSize", fileSize / (1024 * 1024.0))
            put("time", duration / 1000.0)
            // cover is present only after onTask uploaded a frame.
            imageUrl?.let {
                put("cover", it)
            }
        }
    }

    override fun onTask(callback: (Float) -> Unit): Boolean {
        // The base result is returned unchanged, whatever happens to the cover upload.
        val result = super.onTask(callback)
        if (remoteUrl != null) {
            // 上传视频封面
            val mmr = MediaMetadataRetriever()
            try {
                mmr.setDataSource(MiniApp.app, uri)
                val bmp = mmr.frameAtTime
                if (bmp != null) {
                    val byteArray = Utility.ImageUtil.bitmapToByteArray(bmp)
                    // The bitmap is freed once its bytes are extracted, since only the bytes are
                    // uploaded.
                    if (!bmp.isRecycled) {
                        bmp.recycle()
                    }
                    val inputStream by lazy {
                        ByteArrayInputStream(byteArray)
                    }
                    imageUrl = MiniApp.instance.protocol.syncRequest("${Extension.Digest.getMd5(byteArray)}.png", inputStream)
                    try {
                        inputStream.close()
                    } catch (e: Exception) {
                    }
                }
            } finally {
                mmr.release()
            }
        }
        return result
    }
}
