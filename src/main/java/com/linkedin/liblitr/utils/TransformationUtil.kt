/*
 * Gives transcoding a fixed output folder under the cache, created on demand.
 */
package com.linkedin.liblitr.utils

import android.content.Context
import java.io.File

object TransformationUtil {
    /** The folder for transcoded files, in the app's (external if present) cache. */
    fun getTargetFileDirectory(context: Context): File =
        File(context.externalCacheDir ?: context.cacheDir, "transcode").apply { mkdirs() }
}
