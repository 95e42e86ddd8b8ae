/*
 * Checks the app's platform-facing helpers under Robolectric: WeChat share and login requests,
 * location fixes and traces, the persistent cookie jar, Configure's stored values, snackbar and
 * toast styling, AppUtils unit conversions and ExecutorManager. Every outgoing effect is read back
 * from the shadow side: started activities, queries logged by a registered content provider,
 * simulated GPS fixes, active location requests and a local Backend that serves HTTP. pump and
 * gpsFixes wait on a condition by advancing the main looper in 100 ms steps while real time also
 * passes, so SDK and OkHttp worker threads can post their results. WeChatProvider.queries lives in
 * a companion object and is never cleared, so checks on it use any rather than exact contents.
 */
package com.braronix.weimao.component

import android.Manifest
import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageInfo
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.provider.Settings
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import backend.Backend
import com.braronix.weimao.R
import com.braronix.weimao.WeimaoApp
import com.braronix.weimao.component.share.WXShare
import com.braronix.weimao.cookie.PersistenceCookieJar
import com.braronix.weimao.ui.login.fragment.LoginAccountFragment
import com.braronix.weimao.ui.login.model.LoggedInUser
import com.braronix.weimao.ui.login.model.StorageUser
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXImageObject
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject
import com.tencent.mm.opensdk.modelmsg.WXMusicObject
import com.tencent.mm.opensdk.modelmsg.WXTextObject
import com.tencent.mm.opensdk.modelmsg.WXVideoObject
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject
import okhttp3.Cookie
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** Platform parts. The WeChat SDK's classes carry no stack maps, so Robolectric rewrites them. */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["com.tencent.mm.opensdk"])
class PlatformJobsTest {
    /**
     * The Robolectric application: it serves as the context for every component and as the shadow
     * that records started activities and granted permissions.
     */
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Shadowed through shadowOf(lm), this manager both takes simulated fixes and reports the GPS
     * requests that are still registered.
     */
    private val lm = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    /** WeChat's side of the SDK: the provider it queries, recording each request. */
    class WeChatProvider : ContentProvider() {
        override fun onCreate() = true
        override fun query(uri: Uri, p: Array<out String>?, s: String?, args: Array<out String>?, o: String?): Cursor? {
            // Each query is logged as the URI's last path segment followed by the args list's
            // string form. For example, segment launchWXMiniprogram with args gh_1, pages/a and 0
            // is logged as launchWXMiniprogram[gh_1, pages/a, 0], which the mini-program check
            // matches with contains.
            queries += uri.lastPathSegment + args.orEmpty().toList()
            return null
        }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = 0

        /**
         * Shared by every provider instance and every test in the run, and never reset.
         */
        companion object { val queries = mutableListOf<String>() }
    }

    /**
     * Waits in wall-clock time, not looper time. Each pass moves the main looper 100 ms forward
     * and sleeps 10 ms so background threads can post. It returns silently on timeout, so the
     * caller must assert afterwards.
     */
    private fun pump(ms: Long = 3000, until: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (!until() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); Thread.sleep(10)
        }
    }

    /** What WeChat is handed: the started WXEntryActivity's request. */
    private fun sent(): Bundle {
        // Waits for any started activity, then consumes it with nextStartedActivity, so successive
        // calls take successive requests in order.
        pump { shadowOf(app).peekNextStartedActivity() != null }
        val intent = shadowOf(app).nextStartedActivity
        // The request must target WeChat's entry activity; its extras bundle is what the SDK's Req
        // constructors read back.
        assertEquals("com.tencent.mm.plugin.base.stub.WXEntryActivity", intent.component!!.className)
        return intent.extras!!
    }

    @Test
    fun wxShareSendsEachMessageTypeToWeChatOrTellsItIsMissing() {
        // With no WeChat package installed, share only toasts and starts nothing.
        WXShare.register(app).setType(0).addShareText("hi").share()
        assertEquals("您还未安装微信客户端，请先安装.", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(app).nextStartedActivity)

        // Installing the package and registering the provider under the authority the SDK queries
        // make WeChat appear installed for the rest of the test.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.tencent.mm" })
        Robolectric.setupContentProvider(WeChatProvider::class.java, "com.tencent.mm.sdk.comm.provider")
        // Uses a fresh WXShare per message, applies set to supply the content, then rebuilds the
        // Req from the started bundle and checks that the scene round-trips. The default scene is
        // a chat session.
        fun share(type: Int, scene: Int = SendMessageToWX.Req.WXSceneSession, set: WXShare.() -> Unit): SendMessageToWX.Req {
            WXShare.register(app).setType(type).setWhere(scene).apply(set).share()
            return SendMessageToWX.Req(sent()).also { assertEquals(scene, it.scene) }
        }
        val text = share(0, SendMessageToWX.Req.WXSceneTimeline) { addShareText("hello") }
        assertEquals("hello", (text.message.mediaObject as WXTextObject).text)
        // The transaction id starts with the message kind, here "text".
        assertTrue(text.transaction.startsWith("text"))
        val bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888)
        val image = share(1, SendMessageToWX.Req.WXSceneFavorite) { addImage(bitmap) }
        // A 400x300 ARGB bitmap, about 480 KB raw, must come back as a thumbnail of at most 32 KB.
        assertTrue(image.message.mediaObject is WXImageObject && image.message.thumbData.size <= 32 * 1024)
        // share recycles the bitmap it was given, so a caller cannot reuse it afterwards.
        assertTrue(bitmap.isRecycled)
        assertEquals("https://v/1.mp4", (share(2) { addUrl("https://v/1.mp4") }.message.mediaObject as WXVideoObject).videoUrl)
        assertEquals("https://v/1.mp3", (share(3) { addUrl("https://v/1.mp3") }.message.mediaObject as WXMusicObject).musicUrl)
        val page = share(4) { addUrl("https://v/p").addTitle("T").addDescription("D") }
        assertEquals(listOf("https://v/p", "T", "D"), listOf((page.message.mediaObject as WXWebpageObject).webpageUrl, page.message.title, page.message.description))
        val mini = share(5) { addUrl("https://v/old").addMiniProgramId("gh_1").addMiniProgramPath("pages/a").addImage(R.drawable.guide_1) }
        // startsWith is used because the SDK may append to the user name and path it was given.
        assertTrue((mini.message.mediaObject as WXMiniProgramObject).run { userName.startsWith("gh_1") && path.startsWith("pages/a") })
        // The drawable thumbnail must be non-empty and at most 124 KB.
        assertTrue(mini.message.thumbData.size in 1..124 * 1024)

        // An image URL is downloaded (Glide) before the share goes out.
        val png = app.resources.openRawResource(R.drawable.guide_2).readBytes()
        // Serves the PNG's bytes under the share path so the URL image share has something to
        // download.
        Backend.start().handle("/share/cover.png") { Backend.send(it, 200, "image/png", png) }
        val fromUrl = share(1) { addImage("http://storage.service.example/share/cover.png") }
        assertTrue((fromUrl.message.mediaObject as WXImageObject).imageData.isNotEmpty())

        // openMiniProgram starts no activity; it is seen only as a provider query that carries the
        // id, the path and type 0.
        WXShare.register(app).addMiniProgramId("gh_1").addMiniProgramPath("pages/a").openMiniProgram()
        assertTrue(WeChatProvider.queries.any { it.startsWith("launchWXMiniprogram") && it.contains("gh_1, pages/a, 0") })
        WXShare.register(app).authLogin()
        // authLogin sends a SendAuth request whose scope and state are checked together in a
        // single string.
        val auth = SendAuth.Req(sent())
        assertEquals("snsapi_userinfo/weimao_app", "${auth.scope}/${auth.state}")
    }

    /** The GPS receiver: a fix every half second while the condition waits, up to [ms]. */
    private fun gpsFixes(lat: Double, ms: Long = 5000, until: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (!until() && System.currentTimeMillis() < end) {
            shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
                latitude = lat; longitude = 114.3; accuracy = 5f; altitude = 20.0; speed = 1f; bearing = 90f
                time = System.currentTimeMillis(); extras = Bundle().apply { putInt("satellites", 8) }
            })
            pump(500, until)
        }
    }

    @Test
    fun locationReportsTheFixOrZeroWithGpsOffOrWithoutPermission() {
        (app as WeimaoApp).register() // what the privacy consent runs
        // The settings intent is started from this activity, which the check on the activity's
        // started intents relies on.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val service = AMLocationService(activity)
        val results = mutableListOf<PackLocation>()
        // Any result that is not Success throws ClassCastException inside the callback, which
        // fails the test.
        val collect: (LocationResult<PackLocation>) -> Unit = { results += (it as LocationResult.Success).location }

        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        // First call: no location permission. It must still call back, with a zero fix.
        service.location(false, callback = collect)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        // Second call: permission granted but GPS off. It calls back with another zero fix and
        // opens the location settings screen.
        service.location(true, callback = collect)
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).nextStartedActivity.action)
        // Two zero fixes flatten to four zeros: latitude and longitude for each.
        assertEquals(listOf(0.0, 0.0, 0.0, 0.0), results.flatMap { listOf(it.latitude, it.longitude) })

        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        service.location(true, LocationService.LocationAccuracy.better, collect)
        // The third result is the first real fix. The tolerance of 0.01 degrees, about 1 km,
        // absorbs the coordinate-frame offset.
        gpsFixes(30.5) { results.size == 3 }
        // AMap hands back the fix in its own (GCJ-02) frame, a few hundred metres off.
        assertEquals(30.5, results[2].latitude, 0.01)
        assertEquals(114.3, results[2].longitude, 0.01)
    }

    @Test
    fun traceFeedsSubscribersPausesWithTheActivityAndStops() {
        (app as WeimaoApp).register()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // The controller is kept so the activity's pause, stop and start can be driven later.
        val controller = Robolectric.buildActivity(Activity::class.java).setup()
        val service = AMLocationService(controller.get())
        val a = mutableListOf<Double>()
        val b = mutableListOf<Double>()
        val subscriberA: (PackLocation) -> Unit = { a += it.latitude }
        val subscriberB: (PackLocation) -> Unit = { b += it.latitude }
        fun requests() = shadowOf(lm).getLocationRequests(LocationManager.GPS_PROVIDER)

        // Traces at a 1000 ms interval for subscriberA, tied to the activity's lifecycle.
        service.trace(controller.get(), 1000, subscriberA)
        gpsFixes(30.1) { a.size == 1 }
        controller.pause().stop()
        // Stopping the activity must remove every GPS request; starting it again must resume
        // delivery to the same subscriber.
        pump { requests().isEmpty() }
        assertTrue(requests().isEmpty())
        controller.start()
        gpsFixes(30.2) { a.size == 2 }
        assertEquals(2, a.size)

        service.removeTrace(subscriberA)
        // The condition is always false, so fixes keep coming for the full 1.5 s. A must not grow
        // once it is removed.
        gpsFixes(30.3, 1500) { false }
        assertEquals(2, a.size)
        service.stopLocation()
        pump { requests().isEmpty() }
        assertTrue(requests().isEmpty())
        // After a stop, a new trace starts again, for its own subscriber only.
        service.trace(controller.get(), 1000, subscriberB)
        gpsFixes(30.4) { b.size == 1 }
        assertEquals(listOf(1, 2), listOf(b.size, a.size))
    }

    @Test
    fun cookiesComeBackForMatchingUrlsAfterRestartAndExpiredOnesAreDropped() {
        val login = "https://api-c.service.example/user/login".toHttpUrl()
        val jar = PersistenceCookieJar(app)
        // The saved cookies are sid (path /, one hour), scope (path /user, no expiry), old (one
        // hour) and brief, a domain cookie that expires 300 ms from now.
        jar.saveFromResponse(login, listOf("sid=abc; Path=/; Max-Age=3600", "scope=u; Path=/user", "old=1; Max-Age=3600")
            .map { Cookie.parse(login, it)!! } + Cookie.Builder().name("brief").value("1")
            .domain("api-c.service.example").expiresAt(System.currentTimeMillis() + 300).build())
        // A second save of old with Max-Age=0 removes the earlier old cookie, so it is never
        // returned.
        jar.saveFromResponse(login, listOf(Cookie.parse(login, "old=; Max-Age=0")!!)) // the server deletes it
        fun names(j: PersistenceCookieJar, url: String) = j.loadForRequest(url.toHttpUrl()).map { it.name }.sorted()
        assertEquals(listOf("brief", "scope", "sid"), names(jar, "https://api-c.service.example/user/info"))
        // 400 ms is more than brief's 300 ms lifetime, so the next load must leave it out.
        Thread.sleep(400)
        assertEquals(listOf("scope", "sid"), names(jar, "https://api-c.service.example/user/info"))

        // A new jar on the same context must read the stored cookies back, including scope, which
        // has no expiry.
        val restarted = PersistenceCookieJar(app)
        assertEquals(listOf("scope", "sid"), names(restarted, "https://api-c.service.example/user/info"))
        // /home matches only sid's path /, not scope's /user, and another host matches nothing.
        assertEquals(listOf("sid"), names(restarted, "https://api-c.service.example/home"))
        assertEquals(emptyList<String>(), names(restarted, "https://oss.service.example/user/info"))
    }

    @Test
    fun configurePropertiesAreKept() {
        // Each property must read back what was written, and setting the user fields to null must
        // clear them.
        Configure.checkUpdateTime = 1234L
        Configure.isDebugMode = true
        Configure.user = LoggedInUser("tk", "{\"token\":\"tk\"}")
        Configure.cachedUser = StorageUser("13800000000", "pw")
        assertEquals(1234L, Configure.checkUpdateTime)
        assertTrue(Configure.isDebugMode)
        assertEquals("{\"token\":\"tk\"}", Configure.user!!.getRawString())
        assertEquals(StorageUser("13800000000", "pw"), Configure.cachedUser)
        Configure.user = null
        Configure.cachedUser = null
        assertNull(Configure.user)
        assertNull(Configure.cachedUser)
    }

    @Test
    fun snackFormsShowTheTopBarInTheirColours() {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val fragment = LoginAccountFragment.newInstance(null)
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        val content = activity.findViewById<ViewGroup>(android.R.id.content)
        // The snackbar is added after the fragment's view, so the content view's last child is the
        // current bar.
        fun bar() = content.getChildAt(content.childCount - 1)
        // The pair checked is the bar's background colour and its message text colour.
        fun colours() = listOf((bar().background as ColorDrawable).color, bar().findViewById<TextView>(R.id.snackbar_text).currentTextColor)
        fun res(id: Int) = ContextCompat.getColor(app, id)

        fragment.snackError("错误")
        assertEquals(listOf(res(R.color.colorRedFE), Color.WHITE), colours())
        fragment.snackWarning("注意")
        assertEquals(listOf(res(R.color.colorWarn), res(R.color.white)), colours())
        fragment.snackSuccess("成功")
        assertEquals(listOf(res(R.color.success_green), Color.WHITE), colours())
        fragment.snack("默认")
        // The plain snack uses a dark grey background, RGB 61,61,61, with white text.
        assertEquals(listOf(Color.argb(255, 61, 61, 61), Color.WHITE), colours())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        // After 3 s only the fragment's view remains.
        assertEquals(1, content.childCount) // short and long bars leave by themselves

        var undone = false
        fragment.snackAction("已删除", button = "撤销", actionColor = Color.YELLOW) { undone = true }
        // After 10 s the action bar is still there to be found, so it waits for the user rather
        // than timing out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        val action = bar().findViewById<TextView>(com.google.android.material.R.id.snackbar_action)
        assertEquals(Color.YELLOW, action.currentTextColor)
        action.performClick()
        assertTrue(undone)
        // Clicking the action runs the callback and removes the bar.
        assertEquals(1, content.childCount)
    }

    @Test
    @Config(qualifiers = "w400dp-h800dp-xxhdpi")
    fun toastsAppUtilsAndExecutor() {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        activity.toastError("出错了")
        assertEquals("出错了", (ShadowToast.getLatestToast().view as TextView).text)
        val fragment = LoginAccountFragment.newInstance(null)
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        fragment.toastSuccess("好了")
        assertEquals("好了", (ShadowToast.getLatestToast().view as TextView).text)
        activity.finish()
        fragment.toastInfo("太迟了")
        // Once the activity is finishing, toastInfo shows nothing and the latest toast is still
        // the previous one.
        assertEquals("好了", (ShadowToast.getLatestToast().view as TextView).text)

        // 10 dp × 3 = 30 px; 31 px ÷ 3 = 10.33, which gives 10 dp.
        assertEquals(listOf(30, 10, 1200, 2400), listOf(AppUtils.dp2px(app, 10f), AppUtils.px2dp(app, 31f),
            AppUtils.getPhoneWidthPixels(app), AppUtils.getPhoneHeightPixels(app)))

        val done = CountDownLatch(1)
        var worker: Thread? = null
        // The block must run on a thread other than the test thread; the latch waits up to 5 s for
        // it.
        ExecutorManager.run { worker = Thread.currentThread(); done.countDown() }
        assertTrue(done.await(5, TimeUnit.SECONDS))
        assertNotEquals(Thread.currentThread(), worker)
    }
}
