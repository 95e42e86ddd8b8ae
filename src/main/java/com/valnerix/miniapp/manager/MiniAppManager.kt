/*
 * Checks a manifest URL for a newer mini-app package, then downloads and verifies it, unpacks it
 * into a folder for that app, and records the app and its package in the database. checkApp queues
 * each check on one background thread, so checks never overlap. install does the work: it fetches
 * the manifest, compares its check sum with the stored row, streams the zip while hashing it,
 * swaps the unpacked folder in, and writes both rows in one transaction. The outcome is posted to
 * the main thread, where observers hear onDownloadPackage then onUpgrade, or noNeedUpdate; miniApp
 * reads back the newest row for the current mode.
 */
package com.valnerix.miniapp.manager

import android.os.Handler
import android.os.Looper
import com.valnerix.miniapp.MiniApp
import com.valnerix.miniapp.db.DBMiniApp
import com.valnerix.miniapp.db.DBMiniAppPackage
import com.valnerix.miniapp.db.dao.DBMiniAppDao
import com.valnerix.miniapp.db.dao.DaoMaster
import com.valnerix.miniapp.db.dao.DaoSession
import com.valnerix.miniapp.utils.Extension
import com.zzwx.log.log
import com.zzwx.utils.Utility
import java.io.File
import java.io.IOException
import java.security.DigestInputStream
import java.security.MessageDigest
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.Executors
import java.util.zip.ZipInputStream
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject

/**
 * Installs the mini app named by a product.json manifest and tells the observers about it. Checks
 * run one after another off the main thread; observers are called on the main thread.
 */
class MiniAppManager private constructor() {

    private var sessionApp: Any? = null
    private var appSession: DaoSession? = null
    // One session for the application it was opened on.
    private val session: DaoSession
        /**
         * Synchronized because the session is used both from the executor and by callers of
         * miniApp; it is reopened only when MiniApp.getApp returns a different object, compared by
         * identity.
         */
        @Synchronized get() = MiniApp.getApp().let { app ->
            if (app !== sessionApp) { sessionApp = app; appSession = DaoMaster.newDevSession(app, DB_NAME) }
            appSession!!
        }
    private val client by lazy { OkHttpClient() }
    private val executor = Executors.newSingleThreadExecutor()
    private val mainHandler = Handler(Looper.getMainLooper())
    private val observers = CopyOnWriteArraySet<MiniAppObserver>()

    /**
     * The app installed last for the protocol's current mode; debug apps live in "d_" folders.
     */
    val miniApp: DBMiniApp?
        get() {
            val debug = MiniApp.getInstance().protocol.isDebugMode
            // Newest update_time comes first, so a fresh install wins. A row with no source_path
            // counts as non-debug, because File("").name is empty and has no "d_" prefix.
            return session.dbMiniAppDao.queryBuilder().orderDesc(DBMiniAppDao.Properties.Update_time).list()
                .firstOrNull { File(it.source_path ?: "").name.startsWith(DEBUG_PREFIX) == debug }
        }

    fun register(observer: MiniAppObserver) {
        // A set, so an observer registered twice is still called once per event.
        observers.add(observer)
    }

    fun unregister(observer: MiniAppObserver) {
        observers.remove(observer)
    }

    /**
     * Fetches the manifest at [url] and installs its package when it is new. A failed fetch or a
     * package with a wrong check sum installs nothing and reports noNeedUpdate, so the installed
     * app stays in use.
     */
    fun checkApp(url: String, debug: Boolean) {
        executor.execute {
            val installed = try {
                install(url.toHttpUrl(), debug)
            } catch (e: Exception) {
                log.e(false, "【MiniAppManager】check failed: $url, ${e.message}")
                null
            }
            // Observers are called only on the main thread, and onDownloadPackage reaches every
            // observer before any onUpgrade.
            mainHandler.post {
                if (installed == null) {
                    observers.forEach { it.noNeedUpdate() }
                } else {
                    observers.forEach { it.onDownloadPackage(installed.first) }
                    observers.forEach { it.onUpgrade(installed.second) }
                }
            }
        }
    }

    private fun install(url: HttpUrl, debug: Boolean): Pair<DBMiniAppPackage, DBMiniApp>? {
        val manifest = fetch(url).use { JSONObject(it.body!!.string()) }
        val openId = manifest.getLong("open_id")
        val checkSum = manifest.getString("check_sum")
        // For example, open_id 1001 gives mini-app/1001, or mini-app/d_1001 in debug mode; this
        // path is also the key the stored row is looked up by.
        val dir = File(Utility.getAppDataDir(MiniApp.getApp()), "mini-app/" + if (debug) "$DEBUG_PREFIX$openId" else "$openId")
        val appDao = session.dbMiniAppDao
        val current = appDao.queryBuilder().where(DBMiniAppDao.Properties.Source_path.eq(dir.absolutePath)).unique()
        // A matching check sum (letter case ignored) on an app whose isMiniAppEnable holds means
        // there is nothing to do; any other state, including a missing row, goes on to the
        // download.
        if (current != null && current.check_sum.equals(checkSum, true) && current.isMiniAppEnable) return null

        // A relative zip_file_url is resolved against the manifest's own URL; resolve gives null
        // when the result is not a valid HTTP URL.
        val zipUrl = url.resolve(manifest.getString("zip_file_url")) ?: throw IOException("Bad package url")
        val zip = File(MiniApp.getApp().cacheDir, "mini-app-$openId.zip")
        val digest = MessageDigest.getInstance("MD5")
        // The MD5 is computed from the same bytes written to the file as they stream through, so
        // the file needs no second read.
        fetch(zipUrl).use { response ->
            DigestInputStream(response.body!!.byteStream(), digest).use { input ->
                zip.outputStream().use { input.copyTo(it) }
            }
        }
        // Read before the finally block deletes the file; it is the fallback when the manifest has
        // no zip_file_size.
        val zipSize = zip.length()
        try {
            if (!Extension.Digest.getHexString(digest.digest()).equals(checkSum, true)) {
                throw IOException("Check sum mismatch: $zipUrl")
            }
            // Unpacking into a sibling .tmp folder leaves the installed folder untouched if
            // unpacking fails. Only after it succeeds is the old folder deleted and the new one
            // renamed into its place.
            val unpacked = File(dir.parentFile, dir.name + ".tmp")
            unpack(zip, unpacked)
            dir.deleteRecursively()
            if (!unpacked.renameTo(dir)) throw IOException("Cannot move package to $dir")
        } finally {
            // Runs on success and on failure, so no zip is left in the cache.
            zip.delete()
        }

        val appPackage = DBMiniAppPackage(
            null, openId, manifest.text("app_name"), checkSum, zipUrl.toString(),
            manifest.optLong("zip_file_size", zipSize), manifest.text("version_name"), manifest.optInt("version_code"),
            manifest.text("release_note"), manifest.optLong("publish_time"), null
        )
        // Reusing the stored row keeps its key, so insertOrReplace overwrites that row instead of
        // adding a second row for the same folder.
        val app = (current ?: DBMiniApp()).apply {
            open_id = openId
            app_name = manifest.text("app_name")
            source_path = dir.absolutePath
            check_sum = checkSum
            entry = manifest.text("entry")
            config = manifest.text("config")
            version_name = manifest.text("version_name")
            version_code = manifest.optInt("version_code")
            place_local_host = manifest.text("place_local_host")
            trust_host = manifest.text("trust_host")
            publish_time = manifest.optLong("publish_time")
            update_time = System.currentTimeMillis()
            pending_update = false
        }
        // Order matters. The package is inserted first so that it has a key, and the app can then
        // point at it. The package is updated last with the app's key, giving a two-way link. The
        // transaction keeps a half-written pair out of the database.
        session.runInTx {
            session.dbMiniAppPackageDao.insert(appPackage)
            app.miniAppPackage = appPackage
            appDao.insertOrReplace(app)
            appPackage.miniApp = app
            session.dbMiniAppPackageDao.update(appPackage)
        }
        return appPackage to app
    }

    /**
     * The caller must close the returned response. On a non-2xx code the response is closed here,
     * and the IOException carries the status code.
     */
    private fun fetch(url: HttpUrl): Response {
        val response = client.newCall(Request.Builder().url(url).build()).execute()
        if (!response.isSuccessful) {
            response.close()
            throw IOException("HTTP ${response.code}: $url")
        }
        return response
    }

    /**
     * Unzips into a fresh [target]; entries that would land outside it are refused.
     */
    private fun unpack(zip: File, target: File) {
        target.deleteRecursively()
        target.mkdirs()
        // The trailing separator stops a sibling such as 1001.tmpx from passing the prefix test
        // for 1001.tmp.
        val base = target.canonicalPath + File.separator
        ZipInputStream(zip.inputStream().buffered()).use { input ->
            generateSequence { input.nextEntry }.forEach { entry ->
                val file = File(target, entry.name)
                // An entry named ../x resolves outside the base, and the whole unpack is aborted.
                if (!file.canonicalPath.startsWith(base)) throw IOException("Bad zip entry: ${entry.name}")
                if (entry.isDirectory) {
                    file.mkdirs()
                } else {
                    file.parentFile?.mkdirs()
                    // copyTo reads only up to the end of the current entry, because ZipInputStream
                    // ends each entry's stream there.
                    file.outputStream().use { input.copyTo(it) }
                }
            }
        }
    }

    /**
     * A missing key or a JSON null gives null; any other value is turned into text, so 5 becomes
     * "5".
     */
    private fun JSONObject.text(key: String): String? = if (isNull(key)) null else get(key).toString()

    companion object {
        private const val DB_NAME = "mini-app.db"
        private const val DEBUG_PREFIX = "d_"

        // Created when the class loads; @JvmField exposes it to Java as a static field, and
        // getManager returns the same instance.
        @JvmField
        val manager = MiniAppManager()

        fun getManager(): MiniAppManager = manager
    }
}
