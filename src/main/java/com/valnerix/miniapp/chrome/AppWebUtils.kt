/*
 * Checks runtime permissions and turns chooser Uris into local file paths. Content Uris are copied
 * into a cache folder so that every result is a file path.
 */
package com.valnerix.miniapp.chrome

import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.OpenableColumns
import androidx.core.content.ContextCompat
import java.io.File

/**
 * Helpers of the file chooser: permission checks and local paths for chosen Uris.
 */
object AppWebUtils {

    /**
     * True for an empty list, since all holds over no items.
     */
    fun hasPermission(context: Context, vararg permissions: String): Boolean =
        permissions.all { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }

    /**
     * Paths of the Uris that resolve to a readable file; null when none does.
     */
    fun uriToPath(context: Context, uris: Array<Uri>): Array<String>? =
        uris.mapNotNull { parseUri(context, it) }.toTypedArray().takeIf { it.isNotEmpty() }

    /**
     * A file Uri gives its path; a content Uri is copied into the cache folder under its display
     * name and that copy's path is returned.
     */
    fun parseUri(context: Context, uri: Uri): String? = runCatching {
        // A Uri without a scheme is taken as a plain path.
        if (uri.scheme == null || uri.scheme == "file") return@runCatching uri.path
        val name = context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
            ?.use { if (it.moveToFirst()) it.getString(0) else null } ?: uri.lastPathSegment ?: return@runCatching null
        // File(name).name keeps only the last segment, so a display name of a/b.jpg is written as
        // chooser/b.jpg in the cache folder.
        val target = File(File(context.cacheDir, "chooser").apply { mkdirs() }, File(name).name)
        // A stream that cannot be opened gives null, and any thrown error also ends as null
        // through getOrNull.
        context.contentResolver.openInputStream(uri)?.use { input ->
            target.outputStream().use { input.copyTo(it) }
        } ?: return@runCatching null
        target.absolutePath
    }.getOrNull()
}
