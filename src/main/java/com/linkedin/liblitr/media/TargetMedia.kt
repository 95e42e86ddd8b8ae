/*
 * destFile is another name for targetFile; includedTrackCount counts tracks with shouldInclude
 * set, recomputed on each read.
 */
package com.linkedin.liblitr.media

import java.io.File

/** The output file and the target tracks written into it. */
class TargetMedia(val targetFile: File, val tracks: List<TargetTrack>) {
    val destFile: File get() = targetFile
    val includedTrackCount: Int get() = tracks.count { it.shouldInclude }
}
