/*
 * Application entry point that keeps itself in a companion for global access, then sets up the
 * shared HTTP client and the MiniApp runtime. Crash reporting and location privacy flags are set
 * only if consent was already recorded. Logging setup runs last.
 */
package com.braronix.weimao

import android.app.Application

import com.valnerix.miniapp.MiniApp
import com.valnerix.miniapp.protocol.AppConfigProtocol
import com.braronix.weimao.base.BaseAppContext
import com.braronix.weimao.component.Configure
import com.braronix.weimao.cookie.PersistenceCookieJar
import com.amap.api.location.AMapLocationClient
import com.simple.spiderman.CrashModel
import com.simple.spiderman.SpiderMan
import com.tencent.bugly.crashreport.CrashReport
import com.zhy.http.okhttp.OkHttpUtils

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient

class WeimaoApp : Application()
{
    companion object {
        /**
         * lateinit, so reading it before onCreate assigns it throws; shared simply returns it.
         */
        lateinit var instance : Application

        @JvmStatic
        val shared: Application
            get() = instance
    }

    override fun onCreate() {
        super.onCreate()

        // Assigned first, because initLog and other startup code read WeimaoApp.instance.
        instance = this

        BaseAppContext.init(this)

        // Both timeouts are 20 seconds, and cookies go through PersistenceCookieJar built on this
        // context.
        OkHttpUtils.getInstance(OkHttpClient.Builder()
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .cookieJar(PersistenceCookieJar(this))
            .addInterceptor(LogInterceptor(false))
            .build())

        // An anonymous MiniApp subclass supplies its config through MyAppConfigProtocol, and
        // onCreate is called on it at once.
        object : MiniApp() {
            override fun getProtocol(): AppConfigProtocol {
                return MyAppConfigProtocol(this@WeimaoApp)
            }
        }.onCreate(this)


        // When consent is missing, these SDKs are skipped at launch.
        if (Configure.isUserAgreePrivacy) {
            register()
        }

        initLog()
    }

    fun register() {
        CrashReport.initCrashReport(this, "YOUR_BUGLY_APP_ID", false)
        // The AMap location client refuses to be created until it is told of the consent.
        AMapLocationClient.updatePrivacyShow(this, true, true)
        AMapLocationClient.updatePrivacyAgree(this, true)
    }
}

/**
 * Top-level function that reads WeimaoApp.instance, so it must run only after onCreate has
 * assigned it; SpiderMan is left disabled and its crash listener does nothing.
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
