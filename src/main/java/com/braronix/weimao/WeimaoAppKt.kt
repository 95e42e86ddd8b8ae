package com.braronix.weimao

import com.simple.spiderman.CrashModel
import com.simple.spiderman.SpiderMan

/**
 * Call this only after WeimaoApp.onCreate has set instance. With setEnable(false), crash capture
 * stays off.
 */
fun initLog() {
    SpiderMan.getInstance()
        .init(WeimaoApp.instance)
        .setEnable(false)
        .showCrashMessage(true)
        .setOnCrashListener(object : SpiderMan.OnCrashListener {
            override fun onCrash(t: Thread, ex: Throwable, model: CrashModel) {
            }
        })
}
