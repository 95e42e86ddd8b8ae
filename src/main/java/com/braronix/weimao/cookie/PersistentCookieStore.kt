/*
 * Loads stored cookies into an in-memory list at construction and rewrites the whole stored set
 * after each add or bulk removal that removed something. The list is copy-on-write, so readers can
 * iterate it while add, which is synchronized, replaces entries.
 */
package com.braronix.weimao.cookie

import android.content.Context
import okhttp3.Cookie
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Cookies kept in SharedPreferences (in their Set-Cookie form), so they outlive the process.
 * Expired ones are dropped on load; removing from [cookies] removes them from the preferences.
 */
class PersistentCookieStore(context: Context) {
    private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * Only removeAll with a collection is overridden; it saves only when something was removed,
     * and turns the argument into a set for the membership checks.
     */
    val cookies: MutableList<Cookie> = object : CopyOnWriteArrayList<Cookie>() {
        override fun removeAll(elements: Collection<Cookie>): Boolean =
            super.removeAll(elements.toSet()).also { if (it) save() }
    }

    init {
        val now = System.currentTimeMillis()
        // Entries that fail to parse are dropped, and so are cookies already expired.
        prefs.getStringSet(KEY_COOKIES, emptySet())!!.mapNotNull { decode(it) }
            .filterTo(cookies) { it.expiresAt >= now }
    }

    /** Replaces the cookie of the same name, domain and path; an expired one only deletes it. */
    @Synchronized
    fun add(url: HttpUrl, cookie: Cookie) {
        // Name, domain and path identify a cookie, so a newer one replaces the old one.
        cookies.removeAll { it.name == cookie.name && it.domain == cookie.domain && it.path == cookie.path }
        // An expired cookie is not added, so adding it just deletes the stored one.
        if (cookie.expiresAt >= System.currentTimeMillis()) cookies.add(cookie)
        save()
    }

    private fun save() {
        // The stored set is rebuilt from the whole list each time.
        prefs.edit().putStringSet(KEY_COOKIES, cookies.mapTo(HashSet()) { encode(it) }).apply()
    }

    /** Each entry is "<domain>\n<Set-Cookie form>"; the domain gives the URL to parse it against. */
    private fun encode(cookie: Cookie) = "${cookie.domain}\n$cookie"

    private fun decode(entry: String): Cookie? {
        val domain = entry.substringBefore('\n')
        // The text before the first newline gives the URL the rest is parsed against; parse
        // returns null, and the entry is skipped, when the cookie does not fit that URL.
        return Cookie.parse("https://$domain/".toHttpUrl(), entry.substringAfter('\n'))
    }

    private companion object {
        const val PREFS_NAME = "cookie_store"
        const val KEY_COOKIES = "cookies"
    }
}
