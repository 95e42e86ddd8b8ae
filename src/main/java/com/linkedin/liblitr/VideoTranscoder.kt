/*
 * Holds one source video, an optional output file and a fresh idle state, and start hands them to
 * the inherited transformation path. setSourceVideo must be called before start; otherwise start
 * only logs an error.
 */
package com.linkedin.liblitr

import android.content.Context
import android.net.Uri
import android.util.Log
import com.linkedin.liblitr.media.SourceMedia
import com.linkedin.liblitr.media.TransformationState
import com.linkedin.liblitr.utils.TransformationUtil
import java.io.File
import java.util.UUID

/**
 * Transcoding a single video each time: set the source video uri, as well as the output target.
 *
 * If output target not set, VideoTranscoder will generate a target output.
 */
class VideoTranscoder(context: Context) : MediaTranscoder(context) {
    private var mSourceMedia: SourceMedia? = null
    private var mTargetFile: File? = null
    private var transformationState: TransformationState? = null

    fun setSourceVideo(uri: Uri) {
        val sourceMedia = SourceMedia(uri)
        updateSourceMedia(sourceMedia, uri)
        mSourceMedia = sourceMedia
        // Each call creates a new state with a new random id and cleared stats, so setting a
        // source again starts it from idle.
        transformationState = TransformationState(UUID.randomUUID().toString())
        transformationState?.state = TransformationState.STATE_IDLE
        transformationState?.stats = null
    }

    fun setOutputFile(file: File) {
        mTargetFile = file
    }

    fun start() {
        // The generated file is not saved into mTargetFile, so every start without setOutputFile
        // writes to a new name. Unlike the queue transcoder, this name has no prefix.
        val targetFile = mTargetFile ?: run {
            val tempDir = TransformationUtil.getTargetFileDirectory(context.applicationContext)
            val uuid = UUID.randomUUID().toString()
            val targetFileName = uuid.replace("-", "") + ".mp4"
            File(tempDir, targetFileName)
        }
        // Without a source, start only logs and returns, and no listener is notified.
        val sourceMedia = mSourceMedia ?: run {
            Log.e(VideoTranscoder::class.java.simpleName, "You need set source media first!")
            return
        }
        val transformationState = transformationState ?: run {
            Log.e(this.javaClass.simpleName, "part of field is not set!")
            return
        }
        val targetMedia = createTargetMedia(sourceMedia, targetFile)
        // No listener argument is passed here, unlike the calls in the queue transcoder.
        startTransformation(sourceMedia, targetMedia, transformationState)
    }
}
