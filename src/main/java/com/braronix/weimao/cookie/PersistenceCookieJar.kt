/*
 * Backs OkHttp's cookie handling with a PersistentCookieStore. Every cookie a response sets is
 * added to the store under its URL. Each request reads the store's whole list, drops cookies past
 * their expiry time, and sends only those that match the request URL.
 */
package com.braronix.weimao.cookie

import android.content.Context
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl

class PersistenceCookieJar(context: Context) : CookieJar {

    private val cookieStore = PersistentCookieStore(context)

    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
        cookies.forEach { cookie ->
            cookieStore.add(url, cookie)
        }
    }

    override fun loadForRequest(url: HttpUrl): List<Cookie> {
        val removes = arrayListOf<Cookie>()
        val matchCookies = arrayListOf<Cookie>()
        val cache = cookieStore.cookies
        cache.forEach { cookie ->
            if (cookie.expiresAt < System.currentTimeMillis()) {
                removes.add(cookie)
                return@forEach
            }

            if (cookie.matches(url)){
                matchCookies.add(cookie)
            }
        }

        //将过期数据移除。
        cache.removeAll(removes)
        cookieStore.cookies.removeAll(removes)
        return matchCookies
    }
}
