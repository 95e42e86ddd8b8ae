/*
 * Pairs a source track index with its target format. The video and audio subclasses only narrow
 * the format type at construction.
 */
package com.linkedin.liblitr.media

/** How a source track goes into the target: included or not, transcoded to [format] or copied. */
open class TargetTrack(
    val sourceTrackIndex: Int,
    selected: Boolean,
    shouldTranscode: Boolean,
    val format: MediaTrackFormat
) {
    /**
     * Both flags stay mutable, so the choice can change after construction.
     */
    var shouldInclude = selected
    var shouldTranscode = shouldTranscode
}

class TargetVideoTrack(sourceTrackIndex: Int, selected: Boolean, shouldTranscode: Boolean, format: VideoTrackFormat) :
    TargetTrack(sourceTrackIndex, selected, shouldTranscode, format)

class TargetAudioTrack(sourceTrackIndex: Int, selected: Boolean, shouldTranscode: Boolean, format: AudioTrackFormat) :
    TargetTrack(sourceTrackIndex, selected, shouldTranscode, format)
