/*
 * Tests the app's start against the server that Backend.start runs: the application's boot, the
 * first-run guide, the privacy dialog, the host update check and its download, the mini-app
 * package check, and the choice of the next screen. Each test drives LaunchActivity under
 * Robolectric and waits for background work by polling while it drains the main looper. Results
 * are read from started intents, the latest dialog or toast, and stored settings. Crash reporting
 * is replaced by a shadow that only records app ids, and tests that change the version answer
 * restore it in finally so that later tests see no newer version.
 */
package com.braronix.weimao

import android.Manifest
import android.app.DownloadManager
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.KeyEvent
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.view.children
import backend.Backend
import com.braronix.weimao.base.BaseSharePreference
import com.braronix.weimao.component.Configure
import com.braronix.weimao.component.Constant
import com.braronix.weimao.hybrid.WeimaoPlugin
import com.braronix.weimao.ui.login.LoginActivity
import com.braronix.weimao.ui.login.model.LoggedInUser
import com.simple.spiderman.SpiderMan
import com.tencent.bugly.crashreport.CrashReport
import com.valnerix.miniapp.MiniApp
import com.valnerix.miniapp.component.MiniAppWebConfig
import com.valnerix.miniapp.db.DBMiniApp
import com.valnerix.miniapp.db.DBMiniAppPackage
import com.valnerix.miniapp.manager.MiniAppManager
import com.valnerix.miniapp.manager.MiniAppObserver
import com.zzwx.utils.Utility
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.net.URL
import java.security.Permission
import java.time.Duration
import java.util.concurrent.atomic.AtomicInteger

/** The start of the app, from the manifest's application and LaunchActivity, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [StartJobsTest.ShadowCrashReport::class])
class StartJobsTest {
    /** Plays the crash reporter: records the registrations instead of starting Bugly. */
    @Implements(CrashReport::class)
    class ShadowCrashReport {
        companion object {
            /**
             * A static list shared by all tests; reset clears it before each one.
             */
            val registered = mutableListOf<String>()

            @JvmStatic
            @Implementation
            fun initCrashReport(context: Context, appId: String, debug: Boolean) {
                registered += appId
            }
        }
    }

    /**
     * JUnit builds a new test object for each test, so this runs once before each test.
     */
    private val backend = Backend.start()
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun reset() {
        // Put back before every test, so each one starts logged out, out of debug mode and with no
        // recorded registrations, whatever the last test left.
        ShadowCrashReport.registered.clear()
        Configure.user = null
        Configure.isDebugMode = false
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun waitFor(done: () -> Boolean) {
        // About 20 s in all; each round drains the main looper, so results posted from background
        // threads are delivered before the next look.
        repeat(1000) {
            if (done()) return
            idle()
            Thread.sleep(20)
        }
        // The last check means a timeout fails with an assertion instead of passing silently.
        assertTrue(done())
    }

    /** The next activity started of [cls], once the background work has got there. */
    private fun started(cls: Class<*>): Intent {
        var found: Intent? = null
        waitFor {
            // Started intents of other classes are taken off the queue and dropped; once a match
            // is found, later rounds keep it.
            found = found ?: generateSequence { shadowOf(app).nextStartedActivity }.firstOrNull { it.component?.className == cls.name }
            found != null
        }
        return found!!
    }

    /** Opens the app after the first time; [checkedAgo] ms since the last update check, null for never. */
    private fun open(consent: Boolean = true, checkedAgo: Long? = null): LaunchActivity {
        BaseSharePreference.getInstance().putBoolean("first_open", false)
        Configure.isUserAgreePrivacy = consent
        // 0 means never checked; checkedAgo 30_000, for example, stamps the last check 30 s ago.
        Configure.checkUpdateTime = if (checkedAgo == null) 0 else System.currentTimeMillis() - checkedAgo
        return Robolectric.buildActivity(LaunchActivity::class.java).setup().get()
    }

    /**
     * Null when the latest dialog is not an AlertDialog, such as the download's ProgressDialog.
     */
    private fun latestAlert() = ShadowDialog.getLatestDialog() as? AlertDialog

    @Test
    fun j1_bootWiresTheAppAndRegistersCrashReportingOnlyAfterConsent() {
        val app = app as WeimaoApp
        assertSame(app, WeimaoApp.instance)
        assertSame(app, MiniApp.getApp())
        assertTrue(MiniApp.getInstance().protocol is MyAppConfigProtocol)
        // the next process starts, without and with consent
        Configure.isUserAgreePrivacy = false
        // Calling onCreate again plays a new process start with the current consent.
        app.onCreate()
        assertEquals(emptyList<String>(), ShadowCrashReport.registered)
        // The crash handler is installed whether or not the user agreed.
        assertSame(SpiderMan.getInstance(), Thread.getDefaultUncaughtExceptionHandler())
        Configure.isUserAgreePrivacy = true
        app.onCreate()
        assertEquals(listOf("YOUR_BUGLY_APP_ID"), ShadowCrashReport.registered)
    }

    @Test
    fun j2_firstOpenShowsTheGuideAndSkipOrNextOpensThePrivacyDialog() {
        // Skip is pressed on the first page and next on the last of the three pages; both must
        // close the guide and show the privacy dialog.
        for ((page, button) in listOf(0 to R.id.skipTV, 2 to R.id.nextTV)) {
            BaseSharePreference.getInstance().putBoolean("first_open", true)
            Configure.isUserAgreePrivacy = false
            val activity = Robolectric.buildActivity(LaunchActivity::class.java).setup().get()
            assertEquals(View.VISIBLE, activity.mCubePager.visibility)
            assertEquals(3, activity.mCubePager.adapter!!.count)
            // The first-run flag is cleared as soon as the guide shows, not when the guide is
            // left.
            assertFalse(BaseSharePreference.getInstance().getBoolean("first_open", true))
            assertNull(activity.supportFragmentManager.findFragmentByTag("privacy"))

            activity.mCubePager.currentItem = page
            idle()
            // Only the page whose button is visible is clicked, since the pager keeps neighbouring
            // pages as children.
            activity.mCubePager.children.map { it.findViewById<View>(button) }.first { it.visibility == View.VISIBLE }.performClick()
            idle()
            assertEquals(View.GONE, activity.mCubePager.visibility)
            assertTrue(activity.supportFragmentManager.findFragmentByTag("privacy") is PrivacyGuideDialog)
        }
    }

    @Test
    fun j3_privacyDialogLinksCancelAndAgree() {
        val activity = open(consent = false)
        idle()
        val dialog = (activity.supportFragmentManager.findFragmentByTag("privacy") as PrivacyGuideDialog).requireDialog()

        val content = dialog.findViewById<TextView>(R.id.content)
        val links = (content.text as Spanned).run { getSpans(0, length, ClickableSpan::class.java) }
        // Spans are matched to URLs in text order: the service agreement first, then the privacy
        // policy.
        for ((link, url) in links.zip(listOf(Constant.AGREEMENT_SERVICE, Constant.AGREEMENT_PRIVACY))) {
            link.onClick(content)
            val intent = shadowOf(app).nextStartedActivity
            assertEquals(AgreementActivity::class.java.name, intent.component!!.className)
            assertEquals(url, intent.getStringExtra("url"))
        }

        // cancel ends the process: the exit is caught on its way out
        val exits = mutableListOf<Int>()
        System.setSecurityManager(object : SecurityManager() {
            // Allows every other check, so installing this manager does not break the rest of the
            // run.
            override fun checkPermission(perm: Permission?) {}
            override fun checkExit(status: Int) {
                exits += status
                // Throwing keeps the JVM alive, so the exit is recorded instead of ending the test
                // run.
                throw SecurityException("exit $status")
            }
        })
        try {
            dialog.findViewById<View>(R.id.cancel).performClick()
        } catch (e: SecurityException) {
        } finally {
            // Removed even when the click did not exit, so later tests run without it.
            System.setSecurityManager(null)
        }
        // Exactly one exit is expected, with status 0.
        assertEquals(listOf(0), exits)

        dialog.findViewById<View>(R.id.agreeButton).performClick()
        idle()
        assertFalse(dialog.isShowing)
        assertTrue(Configure.isUserAgreePrivacy)
        assertEquals(listOf("YOUR_BUGLY_APP_ID"), ShadowCrashReport.registered)
        started(LoginActivity::class.java) // prepare(): package check, then the next screen
    }

    @Test
    fun j4_newerHostVersionShowsTheDialogAndDownloadsTheApk() {
        // Version 60 is offered with the last argument false; under that answer the dialog keeps
        // its postpone button, as the last test shows.
        backend.setClientVersion("publish", 60, "5.2.0", "修复问题", false)
        try {
            shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
            val activity = open()
            waitFor { latestAlert() != null }
            val dialog = latestAlert()!!
            assertEquals("新版本5.2.0", dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString())
            assertEquals("修复问题", dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
            assertEquals("下次再说", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).text.toString())
            // The stamp is written when the check answers, before the user chooses.
            assertTrue(Configure.checkUpdateTime > 0)

            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            idle()
            // the test plays DownloadManager: fetch the apk, report half, then all of it
            val manager = shadowOf(activity.getSystemService(DownloadManager::class.java))
            assertEquals(1, manager.requestCount)
            // The request id is not fixed, so the first id from 0 to 9 that has a request is
            // taken.
            val id = (0L..9L).first { manager.getRequest(it) != null }
            val request = shadowOf(manager.getRequest(id))
            assertEquals("https://oss.service.example/client/app/publish/apk/weimao-60.apk", request.uri.toString())
            // The test does DownloadManager's work itself: it reads the apk, writes it to the
            // request's destination and sets its size.
            val apk = URL(request.uri.toString()).readBytes()
            File(request.destination.path!!).apply { parentFile!!.mkdirs() }.writeBytes(apk)
            request.totalSize = apk.size.toLong()
            for ((bytes, status) in listOf(apk.size / 2 to DownloadManager.STATUS_RUNNING, apk.size to DownloadManager.STATUS_SUCCESSFUL)) {
                request.bytesSoFar = bytes.toLong()
                request.status = status
                // The change notice on the download's URI is what makes the app read the progress
                // again.
                app.contentResolver.notifyChange(Uri.parse("content://downloads/my_downloads/$id"), null)
                idle()
                // Progress is in percent, with a tolerance of 1: for a 1001-byte apk at 500 bytes
                // the expected value is 49.95, and both 49 and 50 pass.
                assertEquals(bytes * 100f / apk.size, (ShadowDialog.getLatestDialog() as ProgressDialog).progress.toFloat(), 1f)
            }
            // The completion broadcast, not the status alone, closes the progress dialog and
            // starts the install.
            app.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id))
            idle()

            assertFalse(ShadowDialog.getLatestDialog().isShowing)
            val install = shadowOf(app).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, install.action)
            assertEquals("application/vnd.android.package-archive", install.type)
            // The install intent opens the file DownloadManager reports for this id, typed as an
            // Android package.
            assertEquals(activity.getSystemService(DownloadManager::class.java).getUriForDownloadedFile(id), install.data)
        } finally {
            // Restores version 59, under which the other tests see no update dialog.
            backend.setClientVersion("publish", 59, "5.1.4", "", false)
        }
    }

    @Test
    fun backOrAFailedDownloadClosesItsDialogAndGoesOn() {
        backend.setClientVersion("publish", 60, "5.2.0", "修复问题", false)
        try {
            shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
            open()
            waitFor { latestAlert() != null }
            val dialog = latestAlert()!!
            // A back key press, down then up, dismisses the dialog without a choice, and the
            // launch goes on to login.
            for (action in listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP)) dialog.dispatchKeyEvent(KeyEvent(action, KeyEvent.KEYCODE_BACK))
            assertFalse(dialog.isShowing)
            started(LoginActivity::class.java)
            // another key, held down and let go, closes it and goes on once
            open()
            // Waits for the dialog of this launch, not the one left from the previous open.
            waitFor { latestAlert().let { it != null && it !== dialog } }
            val volume = latestAlert()!!
            // The second DOWN plays a key held long enough to repeat.
            for (action in listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP)) volume.dispatchKeyEvent(KeyEvent(action, KeyEvent.KEYCODE_VOLUME_UP))
            assertFalse(volume.isShowing)
            started(LoginActivity::class.java)

            val activity = open()
            waitFor { latestAlert().let { it != null && it !== volume } }
            latestAlert()!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            idle()
            val manager = shadowOf(activity.getSystemService(DownloadManager::class.java))
            val id = (0L..9L).first { manager.getRequest(it) != null }
            // A failed status plus the completion broadcast must close the progress dialog, show a
            // toast and still let the launch go on.
            shadowOf(manager.getRequest(id)).status = DownloadManager.STATUS_FAILED
            app.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id))
            idle()
            assertFalse((ShadowDialog.getLatestDialog() as ProgressDialog).isShowing)
            assertEquals("下载失败", (ShadowToast.getLatestToast().view as TextView).text.toString())
            started(LoginActivity::class.java)
        } finally {
            backend.setClientVersion("publish", 59, "5.1.4", "", false)
        }
    }

    @Test
    fun j5_packageCheckInstallsTheMiniAppAndTellsTheObserversOnceOnTheMainThread() {
        val manifest = backend.publishMiniApp("publish")
        val calls = mutableListOf<String>()
        val observer = object : MiniAppObserver {
            override fun noNeedUpdate() { calls += "noNeedUpdate" }
            // Each record carries the version and whether the call ran on the main thread.
            override fun onDownloadPackage(appPackage: DBMiniAppPackage) { calls += "package ${appPackage.version_code} ${Thread.currentThread() == Looper.getMainLooper().thread}" }
            override fun onUpgrade(app: DBMiniApp) { calls += "upgrade ${app.version_code} ${Thread.currentThread() == Looper.getMainLooper().thread}" }
        }
        MiniAppManager.getManager().register(observer)
        // Registered twice on purpose; the expected list shows each event only once.
        MiniAppManager.getManager().register(observer)
        try {
            // A check 1 s ago keeps the host update check from running, so only the package check
            // runs.
            open(checkedAgo = 1000)
            started(LoginActivity::class.java)
            // publishMiniApp returns the manifest it serves, so the expected values are taken from
            // it.
            val code = manifest.get("version_code").asInt
            assertEquals(listOf("package $code true", "upgrade $code true"), calls)
            assertEquals("微猫已更新！", (ShadowToast.getLatestToast().view as TextView).text.toString())

            val installed = MiniAppManager.getManager().miniApp!!
            // open_id 1001 outside debug mode gives mini-app/1001 under the app data folder.
            val dir = File(Utility.getAppDataDir(app), "mini-app/1001")
            assertEquals(dir.absolutePath, installed.source_path)
            assertEquals(Uri.fromFile(File(dir, "index.html")).toString(), installed.entryUrl)
            // The zip's files were unpacked, and its version.json matches the manifest's version
            // code.
            assertTrue(File(dir, "app.js").isFile && File(dir, "version.json").readText().contains("\"version_code\":$code"))
            assertEquals(manifest.get("check_sum").asString, installed.check_sum)
            assertEquals(manifest.get("check_sum").asString, installed.miniAppPackage.check_sum)
            // zip_file_size comes from the manifest when it has one, not from the downloaded
            // length.
            assertEquals(manifest.get("zip_file_size").asLong, installed.miniAppPackage.zip_file_size)
        } finally {
            // Unregistered in finally, since the manager is one instance shared by every test.
            MiniAppManager.getManager().unregister(observer)
        }
    }

    @Test
    fun j6_nextOpensTheMiniAppForAStoredUserElseFallsBackToLogin() {
        // A stored user skips login, and the mini app's entry page opens in MainActivity.
        Configure.user = LoggedInUser("token-1", "{}")
        open(checkedAgo = 1000)
        val main = started(MainActivity::class.java)
        assertEquals(Uri.fromFile(File(Utility.getAppDataDir(app), "mini-app/1001/index.html")).toString(), main.getStringExtra("url"))
        val config = main.getParcelableExtra<MiniAppWebConfig>("config")!!
        assertTrue(config.appPlugin() is WeimaoPlugin)
        assertTrue(config.showNavigationBar()!!.hideNavBar)
        // The navigation bar is hidden, and its colour is parsed from #0883f9.
        assertEquals(Color.parseColor("#0883f9"), config.showNavigationBar()!!.appBarColor)

        Configure.user = null
        // Without a user the launch ends at LoginActivity, which is handed the installed app.
        open(checkedAgo = 1000)
        // one-key login's stand-in is unavailable here, so its auth page fails over to LoginActivity
        assertEquals(1001L, started(LoginActivity::class.java).getParcelableExtra<DBMiniApp>("app")!!.open_id)
    }

    @Test
    fun updateCheckRunsAtMostOnceAMinuteAndAFailedCheckIsRetried() {
        // an answer without a newer version is stamped and goes on
        open()
        // With checkUpdateTime 0 the check runs at once; an answer that offers nothing newer is
        // stamped, and the launch continues.
        started(LoginActivity::class.java)
        assertTrue(Configure.checkUpdateTime > 0)
        assertNull(latestAlert())

        // within the minute a newer version is not even asked for
        backend.setClientVersion("publish", 60, "5.2.0", "修复问题", false)
        try {
            // 30 s after the last check is inside the one-minute window, so the newer version set
            // above is never asked for.
            open(checkedAgo = 30_000)
            started(LoginActivity::class.java)
            assertNull(latestAlert())
        } finally {
            backend.setClientVersion("publish", 59, "5.1.4", "", false)
        }

        // a failed check stamps nothing, and the launch goes on once the wait is over
        val path = "/client/app/publish/resource/client.json"
        val asked = AtomicInteger()
        // Counts the requests and answers each one with 503; handle(path, null) in finally removes
        // this override.
        backend.handle(path) { asked.incrementAndGet(); Backend.send(it, 503, "text/plain", "down".toByteArray()) }
        try {
            open()
            waitFor { asked.get() == 1 }
            // Gives the failed answer time to reach the app before the looper is drained.
            Thread.sleep(200)
            idle()
            // Moves the main looper's clock 3 s ahead, so the launch's delayed step after a failed
            // check runs.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
            started(LoginActivity::class.java)
            // Nothing is stamped, so the next launch checks again.
            assertEquals(0L, Configure.checkUpdateTime)
        } finally {
            backend.handle(path, null)
        }
    }

    @Test
    fun postponeOrARefusedDownloadGoesOnAndAConstrainedUpdateCannotBePostponed() {
        // a constrained update whose apk url DownloadManager refuses
        val path = "/client/app/publish/resource/client.json"
        // A constrained answer whose apk URL uses ftp; DownloadManager accepts only HTTP and HTTPS
        // URIs, so the download request is refused.
        backend.handle(path) { Backend.send(it, 200, "application/json",
            """{"version_code":60,"version_name":"5.2.0","apk_file_url":"ftp://oss.service.example/weimao-60.apk","constraint":true}""".toByteArray()) }
        try {
            shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
            open()
            waitFor { latestAlert() != null }
            // A constrained update hides the postpone button.
            assertEquals(View.GONE, latestAlert()!!.getButton(AlertDialog.BUTTON_NEGATIVE).visibility)
            latestAlert()!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            // Even a refused download lets the launch go on to login.
            started(LoginActivity::class.java)
        } finally {
            backend.handle(path, null)
        }
        try {
            backend.setClientVersion("publish", 60, "5.2.0", "修复问题", false)
            open()
            // Waits for the unconstrained dialog, whose postpone button is visible, rather than
            // for the constrained one left from before.
            waitFor { latestAlert()?.getButton(AlertDialog.BUTTON_NEGATIVE)?.visibility == View.VISIBLE }
            // Postponing also lets the launch go on to login.
            latestAlert()!!.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
            started(LoginActivity::class.java)
        } finally {
            backend.setClientVersion("publish", 59, "5.1.4", "", false)
        }
    }
}
