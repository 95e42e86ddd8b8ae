/*
 * Holds one Application in a lateinit property that only init can set; reading app before init
 * throws.
 */
package com.braronix.weimao.base

import android.app.Application

/**
 * Holds the application for classes that have no context of their own; set by WeimaoApp.onCreate.
 */
object BaseAppContext {
    lateinit var app: Application
        private set

    fun init(app: Application) {
        this.app = app
    }
}
