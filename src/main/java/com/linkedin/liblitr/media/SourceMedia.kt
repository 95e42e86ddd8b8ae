/*
 * Filled in after construction: size and duration start at zero and tracks starts empty.
 */
package com.linkedin.liblitr.media

import android.net.Uri

/** The media behind [uri]: its size in bytes, duration in seconds and the tracks MediaExtractor reads from it. */
class SourceMedia(val uri: Uri) {
    var size = 0L
    var duration = 0f
    var tracks: MutableList<MediaTrackFormat> = ArrayList()
}
