/*
 * An OkHttp interceptor that, when enabled, logs the method and URL before the call and the
 * status, elapsed milliseconds and a body preview after it, then returns the response unchanged.
 * Both log lines go to Log.d under one tag.
 */
package com.braronix.weimao

import android.util.Log
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Logs each request and its answer (code, time, body) when enabled; otherwise passes it through.
 */
class LogInterceptor(private val enable: Boolean) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        if (!enable) return chain.proceed(request)
        Log.d(TAG, "--> ${request.method} ${request.url}")
        val start = System.nanoTime()
        val response = chain.proceed(request)
        // Integer division truncates, e.g. 1,999,999 ns logs as 1ms.
        val ms = (System.nanoTime() - start) / 1_000_000
        // peekBody copies at most MAX_BODY bytes without consuming the body, so the caller can
        // still read all of it; longer bodies are cut short in the log.
        Log.d(TAG, "<-- ${response.code} ${request.url} (${ms}ms) ${response.peekBody(MAX_BODY).string()}")
        return response
    }

    private companion object {
        const val TAG = "LogInterceptor"
        /**
         * 64 * 1024 bytes, i.e. 65536.
         */
        const val MAX_BODY = 64 * 1024L
    }
}
