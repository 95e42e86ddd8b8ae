/*
 * Callbacks for a queue of transcode tasks, reporting each task's index, progress and the final
 * completed and incomplete URIs.
 */
package com.linkedin.liblitr

import android.net.Uri

interface OnTranscodeListener {
  fun onQueueStart()
  fun onNextTask(index: Int, count: Int)
  fun onFinishTask(index: Int, total: Int)
  fun onProgress(progress: Float, index: Int, total: Int)
  fun onQueueComplete(isCompleted: Boolean, incomplete: List<Uri>, completedUris: List<Uri>)
}
