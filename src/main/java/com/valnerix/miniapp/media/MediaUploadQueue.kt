/*
 * Collects picked media into a pending list and hands the idle entries to an automatic upload
 * queue in one batch. addMediaTask sorts each URI by MIME type into a video or image task and
 * returns the queue for chaining; enqueue then snapshots idle tasks, starts the upload with the
 * listener and empties the list. Both methods lock the instance, so adding and enqueuing never
 * interleave.
 */
package com.valnerix.miniapp.media

import android.content.Context
import android.net.Uri

import com.luck.picture.lib.config.PictureMimeType
import com.valnerix.miniapp.MiniApp
import com.valnerix.miniapp.utils.Extension

import java.io.IOException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

class MediaUploadQueue {
    private val mTasks = mutableListOf<MediaTaskInfo>()

    @Throws(IOException::class)
    @Synchronized
    fun addMediaTask(context: Context, uri: Uri, mime: String, matcher: VideoChooser.ImageSizeMatcher? = null): MediaUploadQueue {
        // A MIME type matching neither video nor image adds nothing.
        if (PictureMimeType.isHasVideo(mime)) {
            mTasks.add(VideoTaskInfo(uri))
        } else if (PictureMimeType.isHasImage(mime)) {
            mTasks.add(ImageTaskInfo(context, uri, matcher))
        }
        return this
    }

    @Synchronized
    fun enqueue(listener: OnMediaQueueListener) {
        val tasks = mutableListOf<MediaTaskInfo>()
        mTasks.forEach {
            if (it.taskState.state == TaskState.STATE_IDLE)
                tasks.add(it)
        }
        AutoMediaUploadQueue(tasks, listener).startTask()
        // Clearing after start keeps tasks from being handed out twice; non-idle tasks are dropped
        // too.
        mTasks.clear()
    }
}

@Throws(IOException::class, NoSuchAlgorithmException::class)
fun Uri.getMd5(): String? =
    MiniApp.app.contentResolver.openInputStream(this)?.use { input ->
        val digester = MessageDigest.getInstance("MD5")
        // Reads 1 MiB chunks; yields null when the resolver gives no stream.
        val bytes = ByteArray(1 shl 20)
        var read = input.read(bytes, 0, bytes.size)
        while (read != -1) {
            digester.update(bytes, 0, read)
            read = input.read(bytes, 0, bytes.size)
        }
        digester.digest()
    }?.let { Extension.Digest.getHexString(it) }
