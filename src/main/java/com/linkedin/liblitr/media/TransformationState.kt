/*
 * A plain mutable holder: state starts idle and the listener moves it on; stats stay null until a
 * request finishes.
 */
package com.linkedin.liblitr.media

import com.linkedin.android.litr.analytics.TrackTransformationInfo

/** The state of one transformation request, kept up to date by its listener. */
class TransformationState(val requestId: String) {
    var state = STATE_IDLE
    var stats: List<TrackTransformationInfo>? = null

    companion object {
        const val STATE_IDLE = 0
        const val STATE_RUNNING = 1
        const val STATE_CANCELLED = 2
        const val STATE_COMPLETED = 3
        const val STATE_ERROR = 4
    }
}
