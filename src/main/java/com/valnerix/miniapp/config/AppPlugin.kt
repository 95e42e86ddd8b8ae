/*
 * Defines a plugin contract with shared negative error codes and a helper for building JSON error
 * strings.
 */
package com.valnerix.miniapp.config

import org.json.JSONObject

interface AppPlugin {
    object ErrorCode {
        const val ERROR_NORMAL=-1
        const val ERROR_PERMISSION=-2
        const val ERROR_ARGUMENT=-3
        const val ERROR_PAY=-4
    }
    /**
     * Builds a compact JSON string; for example, code -3 with msg "bad arg" gives
     * {"code":-3,"error":"bad arg"}.
     */
    fun getError(code:Int,msg:String):String{
        return JSONObject().apply {
            put("code",code)
            put("error",msg)
        }.toString()
    }
}
