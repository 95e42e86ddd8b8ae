/*
 * Base for bridge plugins; defaultCommand handles unmatched method names by logging and sending
 * the command's fixed error callback.
 */
package com.valnerix.miniapp.bridge

import android.util.Log
import java.io.Serializable

open class WBPlugin: Serializable {

    var runInBackground = false

    /**
     * 默认的映射方法，方法名未找到时执行
     */
    fun defaultCommand(command: WBCommand) {
        Log.i("MGPlugin", "default plugin method response data")
        command.callError()
    }

}
