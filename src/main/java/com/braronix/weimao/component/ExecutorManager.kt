/*
 * Runs submitted tasks on one shared thread pool, created lazily on first use.
 */
package com.braronix.weimao.component

import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

object ExecutorManager {

    /**
     * Threads equal the CPU count, with room for 10 queued tasks. With 4 cores, a 15th concurrent
     * task goes to CallerRunsPolicy and runs on the submitting thread.
     */
    private val threadExecutor  by lazy {
        ThreadPoolExecutor(Runtime.getRuntime().availableProcessors(),
                Runtime.getRuntime().availableProcessors(), 0L, TimeUnit.SECONDS,
                ArrayBlockingQueue(10),
                ThreadPoolExecutor.CallerRunsPolicy())
    }


    fun run(runnable: Runnable){
        threadExecutor.execute(runnable)
    }
}
