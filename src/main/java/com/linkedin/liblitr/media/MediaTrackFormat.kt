/*
 * Describes the tracks of a media source: a base class with index and mime type, and a subclass
 * per kind holding its parameters. Each type has a copy constructor, so a copy can be edited
 * without touching the original format.
 */
package com.linkedin.liblitr.media

/** A track as MediaExtractor reports it: its index in the source and its mime type. */
open class MediaTrackFormat(val index: Int, var mimeType: String) {
    /**
     * Copies only index and mime type, even when given a video or audio format.
     */
    constructor(format: MediaTrackFormat) : this(format.index, format.mimeType)
}

class VideoTrackFormat(index: Int, mimeType: String) : MediaTrackFormat(index, mimeType) {
    var width = 0
    var height = 0
    var bitrate = 0
    var frameRate = 0
    var keyFrameInterval = 0
    var rotation = 0
    var duration = 0L

    /**
     * Copies every field, so the new format starts identical to the given one.
     */
    constructor(format: VideoTrackFormat) : this(format.index, format.mimeType) {
        width = format.width
        height = format.height
        bitrate = format.bitrate
        frameRate = format.frameRate
        keyFrameInterval = format.keyFrameInterval
        rotation = format.rotation
        duration = format.duration
    }
}

class AudioTrackFormat(index: Int, mimeType: String) : MediaTrackFormat(index, mimeType) {
    var channelCount = 0
    var samplingRate = 0
    var bitrate = 0
    var duration = 0L

    /**
     * Copies every field, like the video copy constructor.
     */
    constructor(format: AudioTrackFormat) : this(format.index, format.mimeType) {
        channelCount = format.channelCount
        samplingRate = format.samplingRate
        bitrate = format.bitrate
        duration = format.duration
    }
}

/** A track that is neither video nor audio (subtitles, metadata...). */
class GenericTrackFormat(index: Int, mimeType: String) : MediaTrackFormat(index, mimeType)
