/*
 * Extends the inherited transformer to probe a source URI into track descriptions and then
 * transcode it into a file whose video is AVC and audio is AAC. updateSourceMedia fills a
 * SourceMedia's size, duration and per-track formats from the platform extractor.
 * createTargetMedia maps every one of those tracks to an included target track, marking
 * transcoding only where the codec differs. startTransformation takes that pair, opens a muxer
 * target and an extractor source, builds one TrackTransform per included track, and hands them to
 * transform under the state's request id. Progress and errors reach a listener chosen per call.
 */
package com.linkedin.liblitr

import android.content.Context
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Build
import android.util.Log

import com.linkedin.android.litr.MediaTransformer
import com.linkedin.android.litr.TrackTransform
import com.linkedin.android.litr.TransformationListener
import com.linkedin.android.litr.codec.MediaCodecDecoder
import com.linkedin.android.litr.codec.MediaCodecEncoder
import com.linkedin.android.litr.exception.MediaTransformationException
import com.linkedin.android.litr.io.MediaExtractorMediaSource
import com.linkedin.android.litr.io.MediaMuxerMediaTarget
import com.linkedin.android.litr.io.MediaSource
import com.linkedin.android.litr.io.MediaTarget
import com.linkedin.android.litr.render.GlVideoRenderer
import com.linkedin.liblitr.utils.MediaFormatUtils
import com.linkedin.android.litr.utils.TranscoderUtils
import com.linkedin.liblitr.listener.MediaTransformationListener
import com.linkedin.liblitr.listener.MediaTransformationListenerWrapper
import com.linkedin.liblitr.media.AudioTrackFormat
import com.linkedin.liblitr.media.GenericTrackFormat
import com.linkedin.liblitr.media.MediaTrackFormat
import com.linkedin.liblitr.media.SourceMedia
import com.linkedin.liblitr.media.TargetAudioTrack
import com.linkedin.liblitr.media.TargetMedia
import com.linkedin.liblitr.media.TargetTrack
import com.linkedin.liblitr.media.TargetVideoTrack
import com.linkedin.liblitr.media.TransformationState
import com.linkedin.liblitr.media.VideoTrackFormat

import java.io.File

open class MediaTranscoder(protected val context: Context) : MediaTransformer(context) {
  protected fun createTargetMedia(sourceMedia: SourceMedia, file: File): TargetMedia {
    val targetTracks = sourceMedia.tracks.map {
      if (it is VideoTrackFormat) {
        val targetMediaFormat = VideoTrackFormat(it)
        // Non-AVC video, such as an HEVC source, gets its target MIME rewritten and is marked for
        // transcoding; AVC video is copied through with shouldTranscode false.
        val shouldTranscode = if (it.mimeType != MediaFormat.MIMETYPE_VIDEO_AVC) {
          targetMediaFormat.mimeType = MediaFormat.MIMETYPE_VIDEO_AVC
          true
        } else {
          false
        }
        TargetVideoTrack(it.index, selected = true, false, targetMediaFormat).apply {
          shouldInclude = true
          this.shouldTranscode = shouldTranscode
        }
      } else if (it is AudioTrackFormat) {
        val targetMediaFormat = AudioTrackFormat(it)
        // Same rule for audio: anything not already AAC is retargeted to AAC and transcoded.
        val shouldTranscode = if (it.mimeType != MediaFormat.MIMETYPE_AUDIO_AAC) {
          targetMediaFormat.mimeType = MediaFormat.MIMETYPE_AUDIO_AAC
          true
        } else {
          false
        }
        TargetAudioTrack(it.index, selected = true, false, targetMediaFormat).apply {
          shouldInclude = true
          this.shouldTranscode = shouldTranscode
        }
      } else {
        // Tracks that are neither video nor audio are still included, but never set
        // shouldTranscode, so they keep their source format.
        TargetTrack(it.index, selected = true, false, MediaTrackFormat(it)).apply {
          shouldInclude = true
        }
      }
    }
    return TargetMedia(file, targetTracks)
  }

  protected fun updateSourceMedia(sourceMedia: SourceMedia, uri: Uri) {
    sourceMedia.size = TranscoderUtils.getSize(context, uri)
    // The retriever reports milliseconds, so 12500 becomes 12.5 seconds; a missing duration yields
    // 0.
    sourceMedia.duration = getMediaDuration(uri) / 1000f
    val mediaExtractor = MediaExtractor()
    try {
      mediaExtractor.setDataSource(context, uri, null)
      // Capacity is only a hint; tracks without a MIME type are skipped, so the list can be
      // shorter than trackCount.
      sourceMedia.tracks = ArrayList(mediaExtractor.trackCount)
      for (i in 0 until mediaExtractor.trackCount) {
        val format = mediaExtractor.getTrackFormat(i)
        // The extractor index i is kept even when earlier tracks are skipped, so sourceTrackIndex
        // stays valid for the later MediaExtractorMediaSource.
        format.getString(MediaFormat.KEY_MIME)?.let {
          when {
            it.startsWith("video") -> {
              val videoTrackFormat = VideoTrackFormat(i, it)
              videoTrackFormat.width = format.getInt(MediaFormat.KEY_WIDTH)
              videoTrackFormat.height = format.getInt(MediaFormat.KEY_HEIGHT)
              videoTrackFormat.duration = getLong(format, MediaFormat.KEY_DURATION)
              // A missing frame rate or key-frame interval is stored as -1.
              videoTrackFormat.frameRate = MediaFormatUtils.getFrameRate(format, -1).toInt()
              videoTrackFormat.keyFrameInterval =
                MediaFormatUtils.getIFrameInterval(format, -1).toInt()
              videoTrackFormat.rotation = format.getInt(KEY_ROTATION, 0)
              videoTrackFormat.bitrate = format.getInt(MediaFormat.KEY_BIT_RATE)
              sourceMedia.tracks.add(videoTrackFormat)
            }
            it.startsWith("audio") -> {
              val audioTrackFormat = AudioTrackFormat(i, it)
              audioTrackFormat.channelCount = format.getInt(MediaFormat.KEY_CHANNEL_COUNT)
              audioTrackFormat.samplingRate = format.getInt(MediaFormat.KEY_SAMPLE_RATE)
              audioTrackFormat.duration = getLong(format, MediaFormat.KEY_DURATION)
              audioTrackFormat.bitrate = format.getInt(MediaFormat.KEY_BIT_RATE)
              sourceMedia.tracks.add(audioTrackFormat)
            }
            else -> {
              sourceMedia.tracks.add(GenericTrackFormat(i, it))
            }
          }
        }
      }
    } catch (e: Exception) {
      // Unreadable media keeps whatever tracks were collected so far
    } finally {
      // Runs on success and failure alike, so the extractor is freed even when setDataSource
      // throws.
      mediaExtractor.release()
    }
  }

  protected fun getMediaDuration(uri: Uri): Long {
    val mmr = MediaMetadataRetriever()
    try {
      mmr.setDataSource(context, uri)
      return mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLong() ?: 0L
    } finally {
      mmr.release()
    }
  }

  /**
   * Missing integer keys read as -1 unless a default is given, as for rotation, which falls back
   * to 0.
   */
  private fun MediaFormat.getInt(key: String, default: Int = -1): Int =
    if (containsKey(key)) getInteger(key) else default

  private fun getLong(mediaFormat: MediaFormat, key: String): Long =
    if (mediaFormat.containsKey(key)) mediaFormat.getLong(key) else -1L

  /** A target format for a video source track, the way the inherited transformer derives one; null otherwise. */
  protected fun createTargetMediaFormat(mediaSource: MediaSource, sourceTrack: Int): MediaFormat? {
    val source = mediaSource.getTrackFormat(sourceTrack)
    val mimeType = source.getString(MediaFormat.KEY_MIME)
    // Only tracks with a video MIME get a format; audio, other tracks and tracks without a MIME
    // type return null.
    if (mimeType == null || !mimeType.startsWith("video")) return null
    return MediaFormat.createVideoFormat(mimeType, source.getInteger(MediaFormat.KEY_WIDTH),
      source.getInteger(MediaFormat.KEY_HEIGHT)).apply {
      setInteger(MediaFormat.KEY_BIT_RATE, TranscoderUtils.estimateVideoTrackBitrate(mediaSource, sourceTrack))
      setInteger(MediaFormat.KEY_I_FRAME_INTERVAL,
        MediaFormatUtils.getIFrameInterval(source, DEFAULT_KEY_FRAME_INTERVAL).toInt())
    }
  }

  @JvmOverloads
  fun startTransformation(sourceMedia: SourceMedia,
                          targetMedia: TargetMedia,
                          transformationState: TransformationState,
                          listener: TransformationListener? = null) {
    // With no included tracks it returns before touching the target file or creating a listener,
    // so no callback fires.
    if (targetMedia.includedTrackCount < 1) {
      return
    }

    // Any earlier output is removed before the muxer is created.
    if (targetMedia.targetFile.exists()) {
      targetMedia.targetFile.delete()
    }
    // Without a caller listener the plain MediaTransformationListener is used; otherwise the
    // wrapper receives the caller's listener as well.
    val transformationListener =
      if (listener == null) {
        MediaTransformationListener(context, transformationState.requestId, transformationState,
          targetMedia)
      } else {
        MediaTransformationListenerWrapper(context, transformationState.requestId,
          transformationState, targetMedia, listener)
      }
    try {
      // Rotation comes from the first video track and defaults to 0 when there is none. The cast
      // holds because updateSourceMedia only adds VideoTrackFormat for video MIME types.
      val rotation = sourceMedia.tracks.find {
        it.mimeType.startsWith("video")
      }?.let {
        (it as VideoTrackFormat).rotation
      } ?: 0
      // The muxer is told how many tracks to expect, which must match the number of transforms
      // built below.
      val mediaTarget: MediaTarget = MediaMuxerMediaTarget(targetMedia.targetFile.path,
        targetMedia.includedTrackCount, rotation, 0)
      val trackTransforms: MutableList<TrackTransform> = ArrayList(targetMedia.tracks.size)
      // The muxer has already opened its output file, so a source that fails to open releases the
      // muxer and removes the file.
      val mediaSource: MediaSource = try {
        MediaExtractorMediaSource(context, sourceMedia.uri)
      } catch (e: MediaTransformationException) {
        mediaTarget.release()
        targetMedia.targetFile.delete()
        throw e
      }
      for (targetTrack in targetMedia.tracks) {
        if (!targetTrack.shouldInclude) {
          continue
        }

        // The target index is the count of transforms built so far, so skipped tracks leave no
        // gaps: included video, excluded data and included audio map to 0 and 1.
        val builder: TrackTransform.Builder =
          TrackTransform.Builder(mediaSource, targetTrack.sourceTrackIndex, mediaTarget)
            .setTargetTrack(trackTransforms.size)
            .setTargetFormat(if (targetTrack.shouldTranscode) createMediaFormat(targetTrack) else null)
            .setEncoder(MediaCodecEncoder())
            .setDecoder(MediaCodecDecoder())
        // Only video tracks get a GL renderer.
        if (targetTrack.format is VideoTrackFormat) {
          builder.setRenderer(GlVideoRenderer(null))
        }

        trackTransforms.add(builder.build())
      }
      transform(transformationState.requestId, trackTransforms, transformationListener, GRANULARITY_DEFAULT)
    } catch (e: MediaTransformationException) {
      Log.e(MediaTranscoder::class.java.simpleName, "Exception when trying to perform track operation", e)
      transformationListener.onError(transformationState.requestId, e, null)
    }
  }

  /**
   * Returns null only for a null track or format. A format that is neither video nor audio gets an
   * empty MediaFormat.
   */
  private fun createMediaFormat(targetTrack: TargetTrack?): MediaFormat? {
    var mediaFormat: MediaFormat? = null
    if (targetTrack?.format != null) {
      mediaFormat = MediaFormat()
      if (targetTrack.format.mimeType.startsWith("video")) {
        mediaFormat = createVideoMediaFormat(targetTrack.format as VideoTrackFormat)
      } else if (targetTrack.format.mimeType.startsWith("audio")) {
        mediaFormat = createAudioMediaFormat(targetTrack.format as AudioTrackFormat)
      }
    }
    return mediaFormat
  }

  /**
   * Every field is copied as stored, so values read as -1 from a missing source key are written as
   * -1.
   */
  private fun createVideoMediaFormat(trackFormat: VideoTrackFormat): MediaFormat {
    val mediaFormat = MediaFormat()
    mediaFormat.setString(MediaFormat.KEY_MIME, trackFormat.mimeType)
    mediaFormat.setInteger(MediaFormat.KEY_WIDTH, trackFormat.width)
    mediaFormat.setInteger(MediaFormat.KEY_HEIGHT, trackFormat.height)
    mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, trackFormat.bitrate)
    mediaFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, trackFormat.keyFrameInterval)
    mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, trackFormat.frameRate)
    mediaFormat.setLong(MediaFormat.KEY_DURATION, trackFormat.duration)
    mediaFormat.setInteger(KEY_ROTATION, trackFormat.rotation)
    return mediaFormat
  }

  private fun createAudioMediaFormat(trackFormat: AudioTrackFormat): MediaFormat {
    val mediaFormat = MediaFormat()
    mediaFormat.setString(MediaFormat.KEY_MIME, trackFormat.mimeType)
    mediaFormat.setInteger(MediaFormat.KEY_CHANNEL_COUNT, trackFormat.channelCount)
    mediaFormat.setInteger(MediaFormat.KEY_SAMPLE_RATE, trackFormat.samplingRate)
    mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, trackFormat.bitrate)
    mediaFormat.setLong(MediaFormat.KEY_DURATION, trackFormat.duration)
    return mediaFormat
  }

  companion object {
    /**
     * From Lollipop the platform constant is used; on earlier versions the literal string is read
     * and written instead.
     */
    private val KEY_ROTATION =
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) MediaFormat.KEY_ROTATION else "rotation-degrees"
  }
}
