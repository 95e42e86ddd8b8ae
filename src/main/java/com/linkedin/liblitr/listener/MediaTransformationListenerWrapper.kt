/*
 * Lets a caller receive every transformation callback while TransformationState is still kept up
 * to date. Each override calls super before the caller's listener, so a listener reading the state
 * inside onCompleted, onCancelled or onError already sees the end state and stats. Forwarding is
 * not filtered by request id, unlike the state update, so the caller receives callbacks for every
 * id.
 */
package com.linkedin.liblitr.listener

import android.content.Context
import com.linkedin.android.litr.TransformationListener
import com.linkedin.android.litr.analytics.TrackTransformationInfo
import com.linkedin.liblitr.media.TargetMedia
import com.linkedin.liblitr.media.TransformationState

/** Updates the state first, then passes every callback on to [listener]. */
class MediaTransformationListenerWrapper(
    context: Context,
    requestId: String,
    transformationState: TransformationState,
    targetMedia: TargetMedia,
    private val listener: TransformationListener
) : MediaTransformationListener(context, requestId, transformationState, targetMedia) {
    override fun onStarted(id: String) {
        super.onStarted(id)
        listener.onStarted(id)
    }

    override fun onProgress(id: String, progress: Float) {
        super.onProgress(id, progress)
        listener.onProgress(id, progress)
    }

    override fun onCompleted(id: String, trackTransformationInfos: List<TrackTransformationInfo>?) {
        super.onCompleted(id, trackTransformationInfos)
        listener.onCompleted(id, trackTransformationInfos)
    }

    override fun onCancelled(id: String, trackTransformationInfos: List<TrackTransformationInfo>?) {
        super.onCancelled(id, trackTransformationInfos)
        listener.onCancelled(id, trackTransformationInfos)
    }

    override fun onError(id: String, cause: Throwable?, trackTransformationInfos: List<TrackTransformationInfo>?) {
        // The error is logged by super before the caller hears of it.
        super.onError(id, cause, trackTransformationInfos)
        listener.onError(id, cause, trackTransformationInfos)
    }
}
