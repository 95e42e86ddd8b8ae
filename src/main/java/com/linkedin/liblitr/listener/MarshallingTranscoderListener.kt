/*
 * Wraps a TransformationListener so that TranscoderJob can report from its worker thread while the
 * wrapped listener runs on the looper's thread. Each callback is posted, so delivery is
 * asynchronous but keeps the order of the calls.
 */
package com.linkedin.liblitr.listener

import android.os.Handler
import android.os.Looper
import com.linkedin.android.litr.TransformationListener
import com.linkedin.android.litr.analytics.TrackTransformationInfo

/** Delivers the callbacks of a job running on any thread to [listener] on the thread of [looper]. */
class MarshallingTranscoderListener(private val listener: TransformationListener, looper: Looper) :
    TransformationListener {
    /**
     * One handler means one queue, so a final callback never overtakes a progress report posted
     * before it.
     */
    private val handler = Handler(looper)

    override fun onStarted(id: String) {
        handler.post { listener.onStarted(id) }
    }

    override fun onProgress(id: String, progress: Float) {
        handler.post { listener.onProgress(id, progress) }
    }

    override fun onCompleted(id: String, trackTransformationInfos: List<TrackTransformationInfo>?) {
        handler.post { listener.onCompleted(id, trackTransformationInfos) }
    }

    override fun onCancelled(id: String, trackTransformationInfos: List<TrackTransformationInfo>?) {
        handler.post { listener.onCancelled(id, trackTransformationInfos) }
    }

    override fun onError(id: String, cause: Throwable?, trackTransformationInfos: List<TrackTransformationInfo>?) {
        handler.post { listener.onError(id, cause, trackTransformationInfos) }
    }
}
