/*
 * Transcodes all tracks of one request together on the calling thread. It builds and starts one
 * TrackTranscoder per TrackTransform, then loops, asking every transcoder for one more frame per
 * pass until all reach end of stream. Timings, codecs and formats go into a
 * TransformationStatsCollector, whose stats go with the final callback. Every exit path goes
 * through release before its final callback.
 */
package com.linkedin.liblitr

import com.linkedin.android.litr.MediaTransformer
import com.linkedin.android.litr.TrackTransform
import com.linkedin.android.litr.analytics.TransformationStatsCollector
import com.linkedin.android.litr.transcoder.TrackTranscoder
import com.linkedin.android.litr.transcoder.TrackTranscoderFactory
import com.linkedin.liblitr.listener.MarshallingTranscoderListener
import java.io.File

/**
 * Runs the track transforms of request [jobId] frame by frame on the thread that calls [run],
 * reporting progress in steps of 1/[granularity] (none for GRANULARITY_NONE). An interrupted
 * thread cancels the job; a cancelled or failed job deletes its output files.
 */
internal class TranscoderJob(
    private val jobId: String,
    private val trackTransforms: List<TrackTransform>,
    private val granularity: Int,
    private val listener: MarshallingTranscoderListener
) : Runnable {
    override fun run() {
        val stats = TransformationStatsCollector()
        // Filled as transcoders are created, so a failure part-way still stops the ones already
        // built.
        val transcoders = mutableListOf<TrackTranscoder>()
        try {
            trackTransforms.forEach {
                stats.addSourceTrack(it.mediaSource.getTrackFormat(it.sourceTrack))
                transcoders.add(TrackTranscoderFactory().create(it.sourceTrack, it.targetTrack, it.mediaSource,
                    it.decoder, it.renderer, it.encoder, it.mediaTarget, it.targetFormat))
            }
            // All are started before onStarted, so a codec that cannot start ends in onError with
            // no onStarted.
            transcoders.forEachIndexed { i, transcoder ->
                transcoder.start()
                stats.setTrackCodecs(i, transcoder.decoderName, transcoder.encoderName)
            }
            listener.onStarted(jobId)
            var lastProgress = 0f
            var completed = false
            while (!completed) {
                // Checked once per pass, so cancellation takes effect between passes.
                if (Thread.currentThread().isInterrupted) {
                    release(transcoders, false)
                    listener.onCancelled(jobId, stats.stats)
                    return
                }
                // Assumed done until some transcoder returns anything but RESULT_EOS_REACHED, so
                // the loop ends only on a pass in which every track has finished.
                completed = true
                transcoders.forEachIndexed { i, transcoder ->
                    val start = System.currentTimeMillis()
                    if (transcoder.processNextFrame() != TrackTranscoder.RESULT_EOS_REACHED) completed = false
                    stats.increaseTrackProcessingDuration(i, System.currentTimeMillis() - start)
                }
                // A plain mean, so tracks weigh the same whatever their length; progress of 1.0
                // and 0.5 gives 0.75.
                val progress = transcoders.map { it.progress }.average().toFloat()
                // Reported once progress has grown by at least one step since the last report, and
                // always at completion. With granularity 10, readings of 0.05 then 0.12 report
                // only 0.12.
                if (granularity != MediaTransformer.GRANULARITY_NONE &&
                    (completed || progress - lastProgress >= 1f / granularity)) {
                    listener.onProgress(jobId, progress)
                    lastProgress = progress
                }
            }
            // Taken before release stops the transcoders.
            transcoders.forEachIndexed { i, transcoder -> stats.setTargetFormat(i, transcoder.targetMediaFormat) }
            release(transcoders, true)
            listener.onCompleted(jobId, stats.stats)
        } catch (e: Exception) {
            release(transcoders, false)
            listener.onError(jobId, e, stats.stats)
        }
    }

    private fun release(transcoders: List<TrackTranscoder>, success: Boolean) {
        transcoders.forEach { it.stop() }
        // Several transforms may share a source or target, so distinct releases each one once.
        trackTransforms.map { it.mediaSource }.distinct().forEach { it.release() }
        trackTransforms.map { it.mediaTarget }.distinct().forEach {
            it.release()
            // Output survives only on success; cancel and error delete it.
            if (!success) File(it.outputFilePath).delete()
        }
    }
}
