/*
 * Runs a list of media tasks one after another on a background thread and reports each stage to a
 * listener on the main thread. startTask submits one job to a lazily created single-thread
 * executor. That job posts the queue start, then for each task a start, its progress values and a
 * finish. Last, it posts the split of completed and failed tasks.
 */
package com.valnerix.miniapp.media

import android.os.Handler
import android.os.Looper
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class AutoMediaUploadQueue(private val mTasks: List<MediaTaskInfo>, private val listener: OnMediaQueueListener) {

    private val mExecutors: ExecutorService by lazy {
        Executors.newSingleThreadExecutor()
    }

    /**
     * The result lists are local to each call, so a second startTask queues another full pass over
     * the same tasks after the first, with its own lists. With no tasks, the listener gets only
     * onQueueStart and onQueueComplete with two empty lists.
     */
    fun startTask() {
        val completeTasks = arrayListOf<MediaTaskInfo>()
        val failedTasks = arrayListOf<MediaTaskInfo>()
        val handler = Handler(Looper.getMainLooper())
        mExecutors.submit {
            // The index is zero-based and count is the list size, so the last task reports index
            // count - 1.
            val count = mTasks.size
            handler.post {
                listener.onQueueStart()
            }
            mTasks.forEachIndexed { index, mediaTaskInfo ->
                handler.post {
                    listener.onTaskStart(mediaTaskInfo, index, count)
                }
                // Blocks until this task ends. Progress values are posted to the main thread. A task
                // that throws counts as failed, and the queue goes on.
                val complete = try {
                    mediaTaskInfo.onTask {
                        handler.post {
                            listener.onProgress(it, index, count)
                        }
                    }
                } catch (e: Exception) {
                    false
                }
                if (complete) {
                    completeTasks.add(mediaTaskInfo)
                } else {
                    failedTasks.add(mediaTaskInfo)
                }
                handler.post {
                    listener.onTaskFinish(mediaTaskInfo, index, count)
                }
            }
            // Posted after every add, so the lists handed over are complete. Main-thread posts run
            // in the order they were made.
            handler.post {
                listener.onQueueComplete(completeTasks, failedTasks)
            }
        }

    }

}
