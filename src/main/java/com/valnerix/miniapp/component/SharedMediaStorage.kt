/*
 * Copies a local file into shared storage and returns a Uri for the copy, or null when the source
 * is missing or the copy fails. On Android Q and later, each method inserts a pending MediaStore
 * row under a folder named after the app (Downloads, Pictures or Movies), streams the file bytes
 * into it and then clears the pending flag. If insert or copy fails, the row is deleted and null
 * is returned. storeImage and storeVideo also use MediaStore before Q, just without a relative
 * path or pending flag, while storeFile before Q writes straight into the public Downloads folder
 * under a free name.
 */
package com.valnerix.miniapp.component

import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.text.TextUtils
import com.zzwx.log.log
import com.zzwx.utils.Utility
import java.io.File
import java.io.FileInputStream
import java.io.IOException

object SharedMediaStorage {
    private const val MIME_TYPE_MPEG_4 = "video/mp4"
    /**
     * Read from the running SDK level on every access; Q (API 29) is the first level with the
     * RELATIVE_PATH and IS_PENDING columns used below.
     */
    private val isAndroidQ: Boolean
        get() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q

    /**
     * Scoped Storage 支持
     */
    fun storeFile(context: Context, file: File, mime: String, keepOriginal: Boolean): Uri? {
        // A missing source returns null before any storage is touched; on success the result is a
        // content Uri on Q and later, or a file Uri before Q.
        if (!file.exists()) return null
        val fileName = file.name
        if (isAndroidQ) {
            // Relative path of the form Download/<app name>, stored below as RELATIVE_PATH.
            @Suppress("DEPRECATION") val contentFileParent =
                Environment.DIRECTORY_DOWNLOADS + "/" + Utility.getAppName(context)
            val resolver: ContentResolver = context.contentResolver
            val contentValues = ContentValues().apply {
                put(MediaStore.MediaColumns.MIME_TYPE, mime)
                put(MediaStore.MediaColumns.TITLE, fileName)
                put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    put(MediaStore.Downloads.DATE_TAKEN, System.currentTimeMillis())
                } else {
                    put(MediaStore.MediaColumns.DATE_ADDED, System.currentTimeMillis())
                }
                if (isAndroidQ) {
                    put(MediaStore.MediaColumns.RELATIVE_PATH, contentFileParent)
                    // IS_PENDING set to 1 keeps the row hidden from other apps until the copy
                    // finishes and the flag is reset to 0 below.
                    put(MediaStore.Downloads.IS_PENDING, 1)
                }
            }
            val collection = MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
            var uri: Uri? = null
            // Insert and copy run as one unit: a thrown exception, a null row from insert or a
            // null output stream all end in onFailure.
            runCatching {
                uri = resolver.insert(collection, contentValues)
                    ?: throw IOException("Failed to insert download file to MediaStore")
                resolver.openOutputStream(uri!!)?.use { outputStream ->
                    FileInputStream(file).use {
                        it.copyTo(outputStream)
                    }
                } ?: throw IOException("Failed to copy download file to output stream")
            }.onFailure {
                log.e(false, "【SharedMediaStorage】Error copying file to MediaStore: $it")
                // Removes the half-written row so no empty pending entry is left behind; uri is
                // still null here if the insert itself failed.
                uri?.let { resolver.delete(it, null, null) }
                uri = null
            }
            // The original is deleted only once its copy is saved. A failed delete is only logged
            // and does not change the returned Uri.
            if (!keepOriginal && uri != null) {
                runCatching { file.delete() }.onFailure {
                    log.e(false, "【SharedMediaStorage】Unable to delete original download file $file from system, $it")
                }
            }
            // The flag is cleared only after a successful copy; if that update fails it is only
            // logged, the Uri is still returned and the entry may stay pending.
            uri?.let {
                contentValues.clear()
                contentValues.put(MediaStore.Downloads.IS_PENDING, 0)
                runCatching {
                    resolver.update(it, contentValues, null, null)
                }.onFailure {
                    log.e(false, "【SharedMediaStorage】Could not update MediaStore for $file, $it")
                }
            }
            return uri
        } else {
            @Suppress("DEPRECATION") val downloadDir = File(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                Utility.getAppName(context)
            )
            var fileDestination = File(downloadDir, fileName)
            // The base name is fixed once, so if clip.mp4 is taken the loop tries clip(1).mp4 and
            // then clip(2).mp4, never clip(1)(2).mp4.
            val fileNameWithoutExtension = fileDestination.nameWithoutExtension
            var i = 1
            // Append (1), (2), ... until the name is free
            while (fileDestination.exists()) {
                val extension = fileDestination.extension
                val newName = if (!TextUtils.isEmpty(extension)) {
                    "${fileNameWithoutExtension}(${i++}).${extension}"
                } else {
                    "${fileNameWithoutExtension}(${i++})"
                }
                fileDestination = File(downloadDir, newName)
            }
            // Creates the app subfolder on first use.
            fileDestination.parentFile?.let { parent ->
                if (!parent.exists()) parent.mkdirs()
            }

            // Copying leaves the source in place; either way the returned Uri is a file Uri for
            // the chosen destination.
            if (keepOriginal) {
                file.copyTo(fileDestination)
            } else {
                // A failed move (e.g. across mounts) leaves the original where it was.
                if (!file.renameTo(fileDestination)) return null
            }
            return Uri.fromFile(fileDestination)
        }

    }
    /**
     * Scoped Storage 支持
     */
    fun storeImage(context: Context, file: File, mime: String, keepOriginal: Boolean): Uri? {
        // Follows the same insert, copy, clean-up and unpend sequence as storeFile, but writes
        // into the Images collection.
        if (!file.exists()) return null
        val resolver: ContentResolver = context.contentResolver
        @Suppress("DEPRECATION") val imageFolderParent =
            Environment.DIRECTORY_PICTURES + "/" + Utility.getAppName(context)
        val fileName = file.name
        val contentValues = ContentValues().apply {
            put(MediaStore.Images.Media.MIME_TYPE, mime)
            put(MediaStore.MediaColumns.TITLE, fileName)
            put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
            put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis())
            // Before Q neither a relative path nor a pending flag is set, so no later update is
            // needed there.
            if (isAndroidQ) {
                put(MediaStore.MediaColumns.RELATIVE_PATH, imageFolderParent)
                put(MediaStore.Images.Media.IS_PENDING, 1)
            }
        }
        // On Q and later the primary external volume is named explicitly; earlier versions use
        // EXTERNAL_CONTENT_URI.
        val collection = MediaStore.Images.Media.EXTERNAL_CONTENT_URI.let {
            if (isAndroidQ) {
                MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
            } else {
                it
            }
        }
        var uri: Uri? = null
        runCatching {
            uri = resolver.insert(collection, contentValues)
                ?: throw IOException("Failed to insert image to MediaStore")
            // The whole file is streamed into the MediaStore entry, and both streams are closed
            // even if the copy throws.
            resolver.openOutputStream(uri!!)?.use { outputStream ->
                FileInputStream(file).use {
                    it.copyTo(outputStream)
                }
            } ?: throw IOException("Failed to copy image to output stream")
        }.onFailure {
            log.e(false, "【SharedMediaStorage】Error copying file to MediaStore: $it")
            // Deletes the partly written row; if the insert failed, uri is null and nothing is
            // deleted.
            uri?.let { resolver.delete(it, null, null) }
            uri = null
        }
        // The original is deleted only when the MediaStore copy succeeded; a failed delete is only
        // logged.
        if (!keepOriginal && uri != null) {
            runCatching { file.delete() }.onFailure {
                log.e(false, "【SharedMediaStorage】Unable to delete original image file $file from system, $it")
            }
        }
        // The pending flag exists only on Q and later, so the update runs only there; the Video
        // constant names the same IS_PENDING column.
        if (isAndroidQ) {
            uri?.let {
                contentValues.clear()
                contentValues.put(MediaStore.Video.Media.IS_PENDING, 0)
                runCatching {
                    resolver.update(it, contentValues, null, null)
                }.onFailure {
                    log.e(false, "【SharedMediaStorage】Could not update MediaStore for $file, $it")
                }
            }
        }
        return uri
    }

    /**
     * Scoped Storage 支持
     */
    fun storeVideo(context: Context, file: File, keepOriginal: Boolean, mimeType: String = MIME_TYPE_MPEG_4): Uri? {
        if (!file.exists()) return null
        // An empty mimeType falls back to video/mp4, just as when the argument is left out.
        val mime = mimeType.ifEmpty { MIME_TYPE_MPEG_4 }
        val resolver: ContentResolver = context.contentResolver

        @Suppress("DEPRECATION") val videoFolderParent =
            Environment.DIRECTORY_MOVIES + "/" + Utility.getAppName(context)
        val fileName = file.name
        val contentValues = ContentValues().apply {
            put(MediaStore.MediaColumns.MIME_TYPE, mime)
            put(MediaStore.MediaColumns.TITLE, fileName)
            put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
            put(MediaStore.Video.Media.DATE_TAKEN, System.currentTimeMillis())
            if (isAndroidQ) {
                put(MediaStore.MediaColumns.RELATIVE_PATH, videoFolderParent)
                put(MediaStore.Video.Media.IS_PENDING, 1)
            }
        }
        // The volume is chosen as in storeImage, here from the Video collection.
        val collection = MediaStore.Video.Media.EXTERNAL_CONTENT_URI.let{
            if (isAndroidQ) {
                MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
            } else {
                it
            }
        }
        var uri: Uri? = null
        runCatching {
            uri = resolver.insert(collection, contentValues)
                ?: throw IOException("Failed to insert video to MediaStore")
            resolver.openOutputStream(uri!!)?.use { outputStream ->
                FileInputStream(file).use {
                    it.copyTo(outputStream)
                }
            } ?: throw IOException("Failed to copy video to output stream")
        }.onFailure {
            log.e(false, "【SharedMediaStorage】Error copying file to MediaStore: $it")
            // Rolls back the inserted row so a failed copy leaves no entry in Movies.
            uri?.let { resolver.delete(it, null, null) }
            uri = null
        }
        if (!keepOriginal && uri != null) {
            runCatching { file.delete() }.onFailure {
                log.e(false, "【SharedMediaStorage】Unable to delete original video file $file from system, $it")
            }
        }
        // This clears the pending flag set at insert so the video becomes visible; a failed update
        // is logged and the Uri is still returned.
        if (isAndroidQ) {
            uri?.let {
                contentValues.clear()
                contentValues.put(MediaStore.Video.Media.IS_PENDING, 0)
                runCatching {
                    resolver.update(it, contentValues, null, null)
                }.onFailure {
                    log.e(false, "【SharedMediaStorage】Could not update MediaStore for $file, $it")
                }
            }
        }
        return uri
    }
}
