/*
 * Transcodes a batch of source videos one after another, each into its own new MP4 file in the
 * transcoder's target directory. addSources must run first: it replaces the entry list, pairing
 * each source with an idle state and a target. enqueue then works through only the idle entries.
 * It starts each next entry from inside the previous one's completed, cancelled or error callback,
 * and reports per-task progress and a final summary to the registered OnTranscodeListener.
 * syncTransform is a separate, blocking path for prebuilt track transforms.
 */
package com.linkedin.liblitr

import android.content.Context
import android.net.Uri
import android.os.Looper
import com.linkedin.android.litr.TrackTransform
import com.linkedin.android.litr.TransformationListener
import com.linkedin.android.litr.analytics.TrackTransformationInfo
import com.linkedin.liblitr.listener.MarshallingTranscoderListener
import com.linkedin.liblitr.media.SourceMedia
import com.linkedin.liblitr.media.TargetMedia
import com.linkedin.liblitr.media.TransformationState
import com.linkedin.liblitr.utils.TransformationUtil
import java.io.File
import java.util.UUID

class VideoQueueTranscoder(context: Context) : MediaTranscoder(context) {
    /**
     * Entries are kept in the order their URIs were given, and enqueue processes them in this
     * order.
     */
    private val mSourceMedias = mutableListOf<TranscodeEntry>()
    private var mListener: OnTranscodeListener? = null

    fun addSources(uris: List<Uri>) {
        // Calling addSources again discards every earlier entry and its state, so only the latest
        // batch can be enqueued.
        mSourceMedias.clear()
        uris.forEach {
            val sourceMedia = SourceMedia(it)
            updateSourceMedia(sourceMedia, it)
            val id = UUID.randomUUID().toString()
            val transformationState = TransformationState(id)
            transformationState.state = TransformationState.STATE_IDLE

            val tempDir = TransformationUtil.getTargetFileDirectory(context.applicationContext)
            // This is a second random UUID, separate from the state id above, so the file name and
            // the state id are independent.
            val uuid = UUID.randomUUID().toString()
            // Dashes are stripped, so a 36-character UUID becomes 32 characters between the prefix
            // and the extension.
            val targetFileName = "transcode_" + uuid.replace("-", "") + ".mp4"
            val targetMedia = createTargetMedia(sourceMedia, File(tempDir, targetFileName))
            mSourceMedias.add(TranscodeEntry(sourceMedia, transformationState, targetMedia))
        }
    }

    /**
     * Returns this so calls can be chained. Each callback reads mListener when it fires, so
     * replacing the listener mid-queue redirects later events.
     */
    fun setListener(listener: OnTranscodeListener): VideoQueueTranscoder {
        mListener = listener
        return this
    }

    fun enqueue() {
        // Only sources still in the initial state (0) are transcoded
        val notTranscoded = mSourceMedias.filter { it.transcodeState.state == TransformationState.STATE_IDLE }.toMutableList()

        // This total is fixed when enqueue starts. With three idle entries, indexes 0 to 2 are
        // reported against a total of 3.
        val maxTaskCount = notTranscoded.size
        // Every callback below shares this counter, and it is the only record of which entry is
        // running. The callbacks assume they belong to the entry at this index.
        var currentIndex = 0
        // Collects the source URIs of cancelled or failed tasks, in the order they ended.
        val erroredUris = mutableListOf<Uri>()
        val listener = object : TransformationListener {
            override fun onStarted(id: String) {
                mListener?.onNextTask(currentIndex, maxTaskCount)
            }

            override fun onProgress(id: String, progress: Float) {
                mListener?.onProgress(progress, currentIndex, maxTaskCount)
            }

            override fun onCompleted(id: String, trackTransformationInfos: MutableList<TrackTransformationInfo>?) {
                mListener?.onFinishTask(currentIndex, maxTaskCount)
                // Example: with maxTaskCount 3, a completion at index 0 or 1 advances and submits
                // the next entry, while a completion at index 2 ends the queue.
                if (currentIndex == maxTaskCount - 1) {
                    mListener?.apply {
                        // isCompleted is true only if no entry in this run is still idle.
                        // completedUris lists the destination files of entries whose state reads
                        // COMPLETED at this moment.
                        val isCompleted = notTranscoded.all { it.transcodeState.state != TransformationState.STATE_IDLE }
                        val completedUris = notTranscoded.filter { it.transcodeState.state == TransformationState.STATE_COMPLETED }.map { Uri.fromFile(it.targetMedia.destFile) }
                        onQueueComplete(isCompleted, erroredUris, completedUris)
                    }
                } else {
                    currentIndex += 1
                    // Inside the object expression, this is the listener itself, so the same
                    // callbacks and the shared counter carry over to the next entry.
                    submit(notTranscoded, currentIndex, this)
                }
            }

            override fun onCancelled(id: String, trackTransformationInfos: MutableList<TrackTransformationInfo>?) {
                // The cancelled entry is recorded and the queue then continues as on completion,
                // so a cancellation does not stop later entries. onFinishTask is not sent for it.
                erroredUris.add(notTranscoded[currentIndex].sourceMedia.uri)
                if (currentIndex == maxTaskCount - 1) {
                    mListener?.apply {
                        val isCompleted = notTranscoded.all { it.transcodeState.state != TransformationState.STATE_IDLE }
                        val completedUris = notTranscoded.filter { it.transcodeState.state == TransformationState.STATE_COMPLETED }.map { Uri.fromFile(it.targetMedia.destFile) }
                        onQueueComplete(isCompleted, erroredUris, completedUris)
                    }
                } else {
                    currentIndex += 1
                    submit(notTranscoded, currentIndex, this)
                }
            }

            override fun onError(id: String, cause: Throwable?, trackTransformationInfos: MutableList<TrackTransformationInfo>?) {
                // Errors are handled like cancellations: the source is recorded, then the queue
                // moves on or finishes.
                erroredUris.add(notTranscoded[currentIndex].sourceMedia.uri)
                if (currentIndex == maxTaskCount - 1) {
                    mListener?.apply {
                        val isCompleted = notTranscoded.all { it.transcodeState.state != TransformationState.STATE_IDLE }
                        val completedUris = notTranscoded.filter { it.transcodeState.state == TransformationState.STATE_COMPLETED }.map { Uri.fromFile(it.targetMedia.destFile) }
                        onQueueComplete(isCompleted, erroredUris, completedUris)
                    }
                } else {
                    currentIndex += 1
                    submit(notTranscoded, currentIndex, this)
                }
            }
        }

        // With nothing idle, the summary is sent at once as complete with both lists empty, and
        // onQueueStart is not called.
        if (notTranscoded.isEmpty()) {
            mListener?.onQueueComplete(true, listOf(), listOf())
            return
        }

        mListener?.onQueueStart()
        // Only the first entry is started here; every later one is started from the callbacks
        // above.
        submit(notTranscoded, currentIndex, listener)
    }

    private fun submit(entries: MutableList<TranscodeEntry>, current: Int, listener: TransformationListener) {
        val (sourceMedia, transcodeState, targetMedia) = entries[current]
        startTransformation(sourceMedia, targetMedia, transcodeState, listener)
    }

    private fun submit(entry: TranscodeEntry, listener: TransformationListener) {
        val (sourceMedia, transcodeState, targetMedia) = entry
        startTransformation(sourceMedia, targetMedia, transcodeState, listener)
    }

    /**
     * Runs on the calling thread until the job's run returns. Unlike enqueue, it does not go
     * through startTransformation.
     */
    fun syncTransform(requestId: String, trackTransforms: MutableList<TrackTransform>, listener: TransformationListener, granularity: Int) {
        var i = 0
        val size = trackTransforms.size
        while (i < size) {
            val transform = trackTransforms[i]
            // Only transforms with filters on their renderer and no target format are rebuilt. The
            // rebuild copies every other part and adds a format derived from the source track.
            // Entries are replaced in place, so the caller's list changes.
            if (transform.targetFormat == null && transform.renderer != null && transform.renderer!!.hasFilters()) {
                val targetFormat = this.createTargetMediaFormat(transform.mediaSource, transform.sourceTrack)
                val newTransform = TrackTransform.Builder(transform.mediaSource, transform.sourceTrack, transform.mediaTarget).setTargetTrack(transform.targetTrack).setDecoder(transform.decoder).setEncoder(transform.encoder).setRenderer(transform.renderer).setTargetFormat(targetFormat).build()
                trackTransforms[i] = newTransform
            }
            ++i
        }

        // The caller's listener is wrapped together with the main Looper before the job receives
        // it.
        val transcoderJob = TranscoderJob(requestId, trackTransforms, granularity, MarshallingTranscoderListener(listener, Looper.getMainLooper()))
        transcoderJob.run()
    }

    /**
     * As a data class, an entry can be destructured by submit into its three parts in declaration
     * order.
     */
    private data class TranscodeEntry(
            val sourceMedia: SourceMedia,
            val transcodeState: TransformationState,
            val targetMedia: TargetMedia
    )
}
