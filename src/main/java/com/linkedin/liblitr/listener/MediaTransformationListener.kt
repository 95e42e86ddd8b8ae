/*
 * Records the lifecycle of one request in a shared TransformationState. onStarted moves it to
 * running, and each final callback goes through finish, which sets the end state and the per-track
 * stats together. Callbacks carrying another id leave the state alone. Progress is not recorded;
 * subclasses such as MediaTransformationListenerWrapper add behaviour by overriding and calling
 * super.
 */
package com.linkedin.liblitr.listener

import android.content.Context
import android.util.Log
import com.linkedin.android.litr.TransformationListener
import com.linkedin.android.litr.analytics.TrackTransformationInfo
import com.linkedin.liblitr.media.TargetMedia
import com.linkedin.liblitr.media.TransformationState

/**
 * Keeps [transformationState] of request [requestId] up to date. LiTr itself deletes the target
 * file of a cancelled or failed request.
 */
open class MediaTransformationListener(
    context: Context,
    private val requestId: String,
    private val transformationState: TransformationState,
    targetMedia: TargetMedia
) : TransformationListener {
    override fun onStarted(id: String) {
        if (id == requestId) transformationState.state = TransformationState.STATE_RUNNING
    }

    /**
     * Progress leaves the state untouched.
     */
    override fun onProgress(id: String, progress: Float) {}

    override fun onCompleted(id: String, trackTransformationInfos: List<TrackTransformationInfo>?) =
        finish(id, TransformationState.STATE_COMPLETED, trackTransformationInfos)

    override fun onCancelled(id: String, trackTransformationInfos: List<TrackTransformationInfo>?) =
        finish(id, TransformationState.STATE_CANCELLED, trackTransformationInfos)

    override fun onError(id: String, cause: Throwable?, trackTransformationInfos: List<TrackTransformationInfo>?) {
        // Logged here because TransformationState keeps only the end state, not the cause.
        Log.e(MediaTransformationListener::class.java.simpleName, "Transformation $id failed", cause)
        finish(id, TransformationState.STATE_ERROR, trackTransformationInfos)
    }

    private fun finish(id: String, state: Int, trackTransformationInfos: List<TrackTransformationInfo>?) {
        // Ignores callbacks for other requests.
        if (id != requestId) return
        transformationState.state = state
        transformationState.stats = trackTransformationInfos
    }
}
