/*
 * Callbacks an upload queue reports through: queue start, each task's start and finish with index
 * and total, overall progress, and a final completed/incomplete split.
 */
package com.valnerix.miniapp.media

interface OnMediaQueueListener {

    fun onQueueStart()

    fun onTaskStart(task: MediaTaskInfo, index: Int, total: Int)

    fun onTaskFinish(task: MediaTaskInfo, index: Int, total: Int)

    fun onProgress(progress: Float, currentIndex: Int, total: Int)

    fun onQueueComplete(completion: List<MediaTaskInfo>, incomplete: List<MediaTaskInfo>)

}
