package com.valnerix.miniapp.media

/**
 * Mutable lifecycle code for a task; it starts idle, and enqueue picks up only idle tasks.
 */
class TaskState(var state: Int = STATE_IDLE) {
    companion object {
        const val STATE_IDLE = 0           //空闲
        const val STATE_RUNNING = 1        //正在执行
        const val STATE_COMPLETED = 2      //执行完成
        const val STATE_CANCELLED = 4      //取消
        const val STATE_ERROR = 8          //错误
    }
}
