/*
 * Robolectric tests for MiniAppManager's package check. Each test publishes a package on an
 * in-process backend, runs checkApp against a channel's manifest URL and records which observer
 * callbacks fire, in order. The observer is registered before each test and removed after it. The
 * check helper polls the main looper until a callback arrives, so the callback list is what each
 * test compares.
 */
package com.valnerix.miniapp.manager

import android.os.Looper
import backend.Backend
import com.braronix.weimao.component.Configure
import com.valnerix.miniapp.MiniApp
import com.valnerix.miniapp.db.DBMiniApp
import com.valnerix.miniapp.db.DBMiniAppPackage
import com.zzwx.utils.Utility
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/** The rules of the mini-app package check against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class MiniAppManagerTest {
    /**
     * Each publishMiniApp raises the served version code by one, which the failure test relies on
     * when it expects code + 1.
     */
    private val backend = Backend.start()
    /**
     * The manager is a shared singleton, so the After step removes this test's observer from it.
     */
    private val manager = MiniAppManager.getManager()
    private val calls = mutableListOf<String>()
    private val observer = object : MiniAppObserver {
        override fun noNeedUpdate() { calls += "noNeedUpdate" }
        override fun onDownloadPackage(appPackage: DBMiniAppPackage) { calls += "package" }
        override fun onUpgrade(app: DBMiniApp) { calls += "upgrade ${app.version_code}" }
    }

    @Before
    fun register() {
        // Release mode is set before each test, so the release folder is used unless a test
        // switches the flag.
        Configure.isDebugMode = false
        manager.register(observer)
    }

    @After
    fun unregister() = manager.unregister(observer)

    /**
     * Clears the record, starts a check, and idles the main looper with a 20 ms sleep up to 1000
     * times, about 20 seconds; it returns the first non-empty snapshot of the callbacks and throws
     * if none came.
     */
    private fun check(channel: String = "publish", debug: Boolean = false): List<String> {
        calls.clear()
        manager.checkApp("https://storage.service.example/product/app/$channel/resource/product.json", debug)
        repeat(1000) {
            if (calls.isNotEmpty()) return calls.toList()
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        throw AssertionError("no answer from the package check")
    }

    /**
     * Installed packages live under the app data directory in mini-app/<id>, and the debug channel
     * uses a d_ prefix.
     */
    private fun folder(name: String) = File(Utility.getAppDataDir(MiniApp.getApp()), "mini-app/$name")

    /**
     * Reads version_code from the installed version.json with a regex instead of a JSON parser.
     */
    private fun version(name: String) = Regex("\"version_code\":(\\d+)").find(File(folder(name), "version.json").readText())!!.groupValues[1].toInt()

    @Test
    fun anUnchangedManifestKeepsThePackageUntilItsEntryIsGone() {
        // A first install reports the package download and then the upgrade with the published
        // version code.
        val code = backend.publishMiniApp("publish").get("version_code").asInt
        assertEquals(listOf("package", "upgrade $code"), check())
        assertEquals(listOf("noNeedUpdate"), check())
        // Deleting the entry file makes the next check install the same version again, even though
        // the manifest has not changed.
        File(folder("1001"), "index.html").delete()
        assertEquals(listOf("package", "upgrade $code"), check())
        assertTrue(File(folder("1001"), "index.html").isFile)
    }

    @Test
    fun aBadCheckSumOrAFailedFetchInstallsNothingAndKeepsTheInstalledApp() {
        val code = backend.publishMiniApp("publish").get("version_code").asInt
        check()
        // A second publish raises the version to code + 1, but while the package is damaged the
        // check reports no update.
        backend.publishMiniApp("publish")
        backend.setPackageDamaged(true)
        try {
            assertEquals(listOf("noNeedUpdate"), check())
        } finally {
            backend.setPackageDamaged(false)
        }
        // Checking the withdrawn channel also reports no update.
        assertEquals(listOf("noNeedUpdate"), check("withdrawn"))
        // The installed version.json and the manager's record both still hold the first version.
        assertEquals(code, version("1001"))
        assertEquals(code, manager.miniApp!!.version_code)
        // Once the package is served intact again, the pending version installs.
        assertEquals(listOf("package", "upgrade ${code + 1}"), check())
    }

    @Test
    fun debugPackagesLiveInTheirOwnFolder() {
        // Installs the release package first, so both folders exist afterwards.
        check()
        val code = backend.publishMiniApp("debug").get("version_code").asInt
        assertEquals(listOf("package", "upgrade $code"), check("debug", true))
        assertEquals(code, version("d_1001"))
        // source_path follows Configure.isDebugMode at the time it is read, switching between the
        // d_ folder and the release folder.
        Configure.isDebugMode = true
        assertEquals(folder("d_1001").absolutePath, manager.miniApp!!.source_path)
        Configure.isDebugMode = false
        assertEquals(folder("1001").absolutePath, manager.miniApp!!.source_path)
    }
}
