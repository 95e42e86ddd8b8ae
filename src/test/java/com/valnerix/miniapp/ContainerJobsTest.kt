/*
 * Shared Robolectric harness plus container tests for the mini-app and plain web screens.
 * PageWebView shadows every WebView to record loads, evaluated scripts and headers, and small
 * extensions reach a screen's root page, bridge and title. installMiniApp runs the real upgrade
 * check against Backend, and Screens opens activities and tears them down after each test. A
 * typical test starts a screen through its launcher, takes the recorded intent with started(),
 * opens it with Screens.open, then drives the WebView clients or the bridge. It checks styling,
 * titles, back handling, host rules, sessionStorage relaying, upgrade reloads and interceptor
 * rules.
 */
package com.valnerix.miniapp

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Looper
import android.webkit.ValueCallback
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.FragmentActivity
import backend.Backend
import com.braronix.weimao.AgreementActivity
import com.braronix.weimao.MainActivity
import com.braronix.weimao.hybrid.WeimaoPlugin
import com.valnerix.miniapp.bridge.JavaScriptBridge
import com.valnerix.miniapp.component.MiniAppWebConfig
import com.valnerix.miniapp.config.PageStyle
import com.valnerix.miniapp.db.DBMiniApp
import com.valnerix.miniapp.db.DBMiniAppPackage
import com.valnerix.miniapp.manager.MiniAppManager
import com.valnerix.miniapp.manager.MiniAppObserver
import com.valnerix.miniapp.web.AppWebActivity
import com.valnerix.miniapp.web.AppWebFragment
import org.json.JSONObject
import org.json.JSONTokener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWebView
import java.io.File
import java.net.URLEncoder
import java.time.Duration

/**
 * The page's side of a WebView: every load and script the app hands it, and the callbacks to answer.
 * javascript: loads run in the page and do not navigate, so the URL stays the last page load.
 */
@Implements(WebView::class)
class PageWebView : ShadowWebView() {
    /**
     * Every URL passed to loadUrl in order, javascript: ones included; callback() searches it
     * newest first.
     */
    val loads = mutableListOf<String>()
    /**
     * Each evaluated script with its callback, which stays uncalled until answer() invokes it as
     * the page's reply.
     */
    val scripts = mutableListOf<Pair<String, ValueCallback<String>?>>()
    /**
     * Headers of the latest non-javascript load; null when that load had none.
     */
    var pageHeaders: Map<String, String>? = null

    @Implementation
    override fun loadUrl(url: String, headers: Map<String, String>?) {
        loads += url
        // javascript: loads are bridge replies rather than navigations, so they must not replace
        // the real page's headers.
        if (!url.startsWith("javascript:")) pageHeaders = headers
        super.loadUrl(url, headers)
    }

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        scripts += script to callback
        super.evaluateJavascript(script, callback)
    }

    @Implementation
    override fun getUrl(): String? = pages().lastOrNull()

    fun pages() = loads.filterNot { it.startsWith("javascript:") }

    /**
     * A substring match against every recorded script.
     */
    fun ran(part: String) = scripts.any { part in it.first }

    /** The page's result for the last script starting with [prefix]. */
    fun answer(prefix: String, value: String) = scripts.last { it.first.startsWith(prefix) }.second!!.onReceiveValue(value)

    /** The bridge's answer to callback [id]: "Success" or "Error", and its data. */
    fun callback(id: String): Pair<String, String> = loads.asReversed().firstNotNullOf {
        // Scans loads newest first; the quoted data is a JSON string literal that JSONTokener
        // decodes. For example, javascript:window.mingle.callbackSuccess("3", "false") gives
        // ("Success", "false"). It throws NoSuchElementException if no load has that id.
        Regex("""javascript:window\.mingle\.callback(Success|Error)\("$id", (".*")\)""").matchEntire(it)
    }.destructured.let { (kind, data) -> kind to JSONTokener(data).nextValue() as String }
}

/**
 * Shadow.extract yields a PageWebView only in classes configured with that shadow.
 */
val WebView.page: PageWebView get() = Shadow.extract(this)
val WebView.jsNative get() = page.getJavascriptInterface("jsNative") as JavaScriptBridge
/**
 * The cast fails unless the fragment tagged "root" is an AppWebFragment.
 */
val Activity.rootPage get() = (this as FragmentActivity).supportFragmentManager.findFragmentByTag("root") as AppWebFragment
val Activity.titleText get() = findViewById<TextView>(R.id.toolbar_title).text.toString()

/**
 * Runs the main-looper tasks that are due now without advancing the clock, so delayed tasks need
 * idleFor.
 */
fun idle() = shadowOf(Looper.getMainLooper()).idle()

fun idleUntil(done: () -> Boolean) {
    // For work off the main thread: polls for up to 15 s of real time, idling the looper every 20
    // ms. The final assert turns a timeout into a failure instead of a hang.
    val end = System.currentTimeMillis() + 15_000
    while (!done() && System.currentTimeMillis() < end) {
        idle()
        Thread.sleep(20)
    }
    assertTrue(done())
}

fun started(): Intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity

/** The mini app installed the way the app does it: the protocol's upgrade check against the backend. */
fun installMiniApp(): DBMiniApp {
    Backend.start()
    var done = false
    // Either "no update needed" or an upgrade ends the wait; a package download alone does not.
    val observer = object : MiniAppObserver {
        override fun noNeedUpdate() { done = true }
        override fun onDownloadPackage(appPackage: DBMiniAppPackage) {}
        override fun onUpgrade(app: DBMiniApp) { done = true }
    }
    MiniAppManager.manager.register(observer)
    MiniApp.getInstance().protocol.checkAppUpgrade()
    idleUntil { done }
    // Unregistered so a later upgrade cannot reach a stale observer.
    MiniAppManager.manager.unregister(observer)
    // Fails with a null error if nothing was installed.
    return MiniAppManager.manager.miniApp!!
}

/** Screens a test opens; destroyed after it, so their event-bus subscriptions end with the test. */
class Screens : ExternalResource() {
    /**
     * Controllers in opening order; after() destroys them newest first.
     */
    private val opened = mutableListOf<ActivityController<out Activity>>()
    /**
     * A plain Activity used only as a context for starting intents, opened on first use and torn
     * down like the rest.
     */
    val starter: Activity by lazy { open(Activity::class.java, Intent()) }

    /**
     * setup() takes the activity to resumed, and idle() then runs work it posted, such as the
     * first page load.
     */
    fun <T : Activity> open(cls: Class<T>, intent: Intent): T =
        Robolectric.buildActivity(cls, intent).also { opened += it }.setup().get().also { idle() }

    /** The mini app's home page as the app opens it after login (MainActivity with WeimaoPlugin). */
    fun home(app: DBMiniApp, style: PageStyle? = null): MainActivity {
        // startApp only records an intent on the starter; that intent is then opened as the
        // MainActivity.
        MainActivity.startApp(starter, app, MiniAppWebConfig.getMiniAppConfig(app, WeimaoPlugin::class.java, style))
        return open(MainActivity::class.java, started())
    }

    override fun after() = opened.asReversed().forEach { it.pause().stop().destroy() }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PageWebView::class])
class ContainerJobsTest {
    @get:Rule
    val screens = Screens()
    private val context get() = screens.starter

    @Test
    fun j16_mainActivityOpensTheMiniAppStyledTitledAndBacksOut() {
        val app = installMiniApp()
        // A gradient appBar at angle 90 is expected as BOTTOM_TOP orientation, with colors taken
        // from the comma list in order.
        val style = PageStyle.from(JSONObject("""{"appBar":{"type":"gradient","colors":"#ffffff,#dddddd","angle":90},
            "toolbar":{"backgroundColor":"#0883f9","tintColor":"#ffffff","fontSize":18}}"""), null)
        val home = screens.home(app, style)
        val view = home.rootPage.mWebView
        assertTrue(home.rootPage is MiniAppFragment)
        assertEquals(listOf(app.entryUrl), view.page.pages())
        val appBar = home.mAppBarLayout.background as GradientDrawable
        assertEquals(GradientDrawable.Orientation.BOTTOM_TOP, appBar.orientation)
        assertEquals(listOf(Color.WHITE, Color.parseColor("#dddddd")), appBar.colors!!.toList())
        assertEquals(Color.parseColor("#0883f9"), (home.findViewById<Toolbar>(R.id.toolbar).background as ColorDrawable).color)
        assertEquals(Color.WHITE, home.findViewById<TextView>(R.id.toolbar_title).currentTextColor)
        assertEquals(app.app_name, home.titleText)

        // page titles: longer than 10 characters are cut to 10 and "..."
        shadowOf(view).webChromeClient.onReceivedTitle(view, "一二三四五六七八九十")
        assertEquals("一二三四五六七八九十", home.titleText)
        shadowOf(view).webChromeClient.onReceivedTitle(view, "一二三四五六七八九十十一")
        assertEquals("一二三四五六七八九十...", home.titleText)

        // back pops a pushed page, then finishes
        home.pushFragment(MiniAppFragment.getInstance(app.entryUrl, app, null, null, false, null), "第二页", "p2")
        idle()
        assertEquals("第二页", home.titleText)
        home.onBackPressed()
        idle()
        assertEquals(0, home.supportFragmentManager.backStackEntryCount)
        assertEquals(app.app_name, home.titleText)
        assertFalse(home.isFinishing)
        home.onBackPressed()
        assertTrue(home.isFinishing)

        // a content page naming a file of the app's local host opens that file of the installed package
        MiniAppActivity.startContent(context, app, "内容", "https://m.service.example/c", "file://${app.place_local_host}/index.html", null)
        assertEquals(listOf(app.entryUrl), screens.open(MiniAppActivity::class.java, started()).rootPage.mWebView.page.pages())
    }

    @Test
    fun j17_plainPagesOpenWithHeadersSessionsNextPagesAndBack() {
        WebAppLauncher.launcher.startDefault(context, "帮助", "https://api-c.service.example/help.html")
        val web = screens.open(AppWebActivity::class.java, started())
        val view = web.rootPage.mWebView
        assertEquals(listOf("https://api-c.service.example/help.html"), view.page.pages())
        assertEquals("帮助", web.titleText)
        assertTrue(view.settings.userAgentString.endsWith("/wm-app/android"))
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, view.settings.mixedContentMode)
        // the keyboard listener sizes the page to the visible height on each layout
        val content = web.findViewById<FrameLayout>(android.R.id.content).getChildAt(0)
        // A global layout runs the keyboard listener, which gives the content a positive explicit
        // height.
        content.viewTreeObserver.dispatchOnGlobalLayout()
        assertTrue(content.layoutParams.height > 0)

        // the page opens a page of its own host: AppPluginImpl hands its sessionStorage on
        view.jsNative.call("startActivity", """{"title":"下一页","url":"https://api-c.service.example/next.html"}""", "1")
        idle()
        // The next screen is started only after this answer, and its URL shares the current host.
        view.page.answer("javascript:JSON.stringify(window.sessionStorage)", JSONObject.quote("""{"token":"t1"}"""))
        val next = screens.open(AppWebActivity::class.java, started()).rootPage.mWebView
        assertEquals("Success", view.page.callback("1").first)
        // On page start the new page injects the handed-on values as a script.
        shadowOf(next).webViewClient.onPageStarted(next, next.url, null)
        assertTrue(next.page.scripts.any { "token" in it.first && "t1" in it.first })

        // the headers form
        AppWebActivity.start(context, "头", "https://api-c.service.example/h.html", hashMapOf("X-Token" to "abc"), null)
        assertEquals(mapOf("X-Token" to "abc"), screens.open(AppWebActivity::class.java, started()).rootPage.mWebView.page.pageHeaders)

        // openNext pushes a page titled by its name; back goes back in the page, then pops, then finishes
        web.openNext("第二页", "https://api-c.service.example/2.html", null)
        idle()
        assertEquals("第二页", web.titleText)
        web.onBackPressed()
        idle()
        assertEquals("帮助", web.titleText)
        // While the WebView can go back, back navigates inside it (goBack is counted) instead of
        // finishing.
        view.page.setCanGoBack(true)
        web.onBackPressed()
        assertEquals(1, view.page.goBackInvocations)
        assertFalse(web.isFinishing)
        view.page.setCanGoBack(false)
        web.onBackPressed()
        assertTrue(web.isFinishing)

        AgreementActivity.startPrivacy(context)
        val agreement = screens.open(AgreementActivity::class.java, started())
        assertEquals("隐私政策", agreement.findViewById<TextView>(com.braronix.weimao.R.id.title).text)
        assertEquals("https://api-c.service.example/xy/ysxy.html",
            agreement.findViewById<WebView>(com.braronix.weimao.R.id.webView).page.pages().last())
    }

    @Test
    fun j20_sessionStorageChangesReachEveryOtherOpenPageButNotTheSender() {
        val app = installMiniApp()
        val sender = screens.home(app).rootPage.mWebView
        MiniAppActivity.startPage(context, app.entryUrl, app, null, null, false)
        val other = screens.open(MiniAppActivity::class.java, started()).rootPage.mWebView

        // The set is relayed as a setItem script to every other open page, never back to the
        // sender.
        sender.jsNative.call("onSessionStorageItemSet", """{"key":"token","value":"t1"}""", null)
        idle()
        val set = """window.__mini_app.sessionStorage.setItem.call(sessionStorage, "token", "t1")"""
        assertTrue(other.page.ran(set))
        assertFalse(sender.page.ran(set))
        sender.jsNative.call("onSessionStorageItemRemove", """{"key":"token"}""", null)
        idle()
        assertTrue(other.page.ran("""window.__mini_app.sessionStorage.removeItem.call(sessionStorage, "token")"""))
    }

    @Test
    fun j21_hostRulesSteerLinksAndAFailingMainFrameShowsTheErrorPage() {
        // The default config enables composeUrl for service.example, which the link rules below
        // depend on.
        assertTrue(MiniApp.getInstance().protocol.buildDefaultAppConfig().hostConfigs()["service.example"]!!.enableComposeUrl)
        WebAppLauncher.launcher.startDefault(context, "帮助", "https://api-c.service.example/help.html")
        val view = screens.open(AppWebActivity::class.java, started()).rootPage.mWebView
        val client = shadowOf(view).webViewClient
        // a host of the rules is loaded by the page itself; other hosts are left to the WebView
        assertTrue(client.shouldOverrideUrlLoading(view, "https://m.service.example/a"))
        assertEquals("https://m.service.example/a", view.url)
        assertFalse(client.shouldOverrideUrlLoading(view, "https://other.example/b"))
        assertFalse(client.shouldOverrideUrlLoading(view, "https://badservice.example/b"))
        assertEquals("https://m.service.example/a", view.url)
        // other schemes go to the app that handles them, or a toast
        assertTrue(client.shouldOverrideUrlLoading(view, "weixin://dl/x"))
        assertEquals("应用未安装", ShadowToast.getTextOfLatestToast())
        // Once a handler is registered, the same kind of link starts a view intent with that URI.
        handleView("tel:10086")
        assertTrue(client.shouldOverrideUrlLoading(view, "tel:10086"))
        assertEquals(Uri.parse("tel:10086"), started().data)

        val app = installMiniApp()
        MiniAppActivity.startPage(context, app.entryUrl, app, null, null, false)
        val mini = screens.open(MiniAppActivity::class.java, started()).rootPage.mWebView
        val request = object : WebResourceRequest {
            override fun getUrl() = Uri.parse(app.entryUrl)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        val error = object : WebResourceError() {
            override fun getErrorCode() = android.webkit.WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
        }
        // A failed main-frame request replaces the page with the bundled error page, its title the
        // URL-encoded app name.
        shadowOf(mini).webViewClient.onReceivedError(mini, request, error)
        assertEquals("file:///android_asset/mini-app/error.html?title=${URLEncoder.encode(app.app_name, "UTF-8")}", mini.url)

        // a rule's host that the mini app does not trust goes to the app that handles it, or a toast
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        MiniAppActivity.startPage(context, app.entryUrl, app, AppWebConfig("""{"other.example":{}}"""), null, false)
        val page = screens.open(MiniAppActivity::class.java, started()).rootPage.mWebView
        assertTrue(shadowOf(page).webViewClient.shouldOverrideUrlLoading(page, "https://m.other.example/a"))
        assertEquals("应用未安装", (ShadowToast.getLatestToast().view as TextView).text)
    }

    @Test
    fun j22_anUpgradeWhileTheHomePageIsOpenReloadsItOnTheNewPackage() {
        val app = installMiniApp()
        // The new version is published before the home page opens; the upgrade reloads the entry,
        // so the same URL is loaded twice.
        val next = Backend.start().publishMiniApp("publish")
        val view = screens.home(app).rootPage.mWebView
        idleUntil { view.page.pages().size == 2 }
        assertEquals(listOf(app.entryUrl, app.entryUrl), view.page.pages())
        val version = next["version_name"].asString
        // After the upgrade, the package's version.json already holds the new version.
        assertEquals(version, JSONObject(File(app.source_path, "version.json").readText()).getString("version_name"))
        view.jsNative.call("getAppInfo", null, "1")
        idle()
        assertEquals(version, JSONObject(view.page.callback("1").second).getString("mini_app_version"))
        // Advancing the clock 800 ms lets the delayed clearHistory run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800))
        assertTrue(view.page.wasClearHistoryCalled())
    }

    @Test
    fun interceptorRulesRewriteAuthorizeAndOpenNewPages() {
        // "page" flags apply to plain loads of the host. Each intercept entry rewrites target to
        // replacement and may add a signed URL, headers or a new page.
        val rules = """{"service.example":{"page":{"auth_header":true,"auth_url":true},"intercept":[
            {"target":"/old/","replacement":"/new/","auth_url":true},
            {"target":"/hdr/","replacement":"/h2/","auth_header":true,"new_page":true},
            {"target":"/pop/","replacement":"/pop2/","new_page":true}]}}"""
        // takeUrl appends a sign query and headers returns an Authorization header, so each rule's
        // flags show in the result.
        val config = object : AppWebConfig(rules) {
            override fun takeUrl(url: String) = "$url?sign=1"
            override fun headers(url: String) = hashMapOf("Authorization" to "Bearer 1")
        }
        assertEquals(setOf("service.example"), config.hostConfigs().keys)
        // Rules that are not JSON yield no host configs rather than an error.
        assertTrue(AppWebConfig("not json").hostConfigs().isEmpty())
        AppWebActivity.start(context, "规则", "https://api-c.service.example/home", config, null)
        val view = screens.open(AppWebActivity::class.java, started()).rootPage.mWebView
        val client = shadowOf(view).webViewClient

        // Loading the URL already shown reloads the page instead of loading it again.
        client.shouldOverrideUrlLoading(view, "https://api-c.service.example/home")
        assertEquals(1, view.page.reloadInvocations)
        // The page rule has both flags: the URL is signed and loaded with headers.
        client.shouldOverrideUrlLoading(view, "https://m.service.example/a")
        assertEquals("https://m.service.example/a?sign=1", view.url)
        assertEquals(mapOf("Authorization" to "Bearer 1"), view.page.pageHeaders)
        // The /old/ rule sets only auth_url, so the rewritten URL is signed and loaded without
        // headers.
        client.shouldOverrideUrlLoading(view, "https://m.service.example/old/x")
        assertEquals("https://m.service.example/new/x?sign=1", view.url)
        assertNull(view.page.pageHeaders)

        // /hdr/ opens a new screen; only auth_header is set, so the URL stays unsigned and the
        // headers travel as an extra.
        client.shouldOverrideUrlLoading(view, "https://m.service.example/hdr/y")
        started().let {
            assertEquals("https://m.service.example/h2/y", it.getStringExtra("url"))
            assertEquals(hashMapOf("Authorization" to "Bearer 1"), it.getSerializableExtra("headers"))
        }
        // a new page of the current host takes the page's sessionStorage along
        client.shouldOverrideUrlLoading(view, "https://m.service.example/pop/z")
        view.page.answer("javascript:JSON.stringify(window.sessionStorage)", JSONObject.quote("{}"))
        started().let {
            assertEquals("https://m.service.example/pop2/z", it.getStringExtra("url"))
            assertEquals(JSONObject.quote("{}"), it.getStringExtra("sessions"))
        }
    }

    @Test
    fun mainInstanceOpensTheInstalledEntryMarkedAsMainPage() {
        val app = installMiniApp()
        val host = screens.home(app)
        // With an app installed the fallback URL is not used; the entry is loaded with
        // main_app_page=true appended.
        val main = MiniAppFragment.getMainInstance("https://m.service.example/fallback")
        // commitNow creates the fragment's view at once, so its WebView and first load can be read
        // right away.
        host.supportFragmentManager.beginTransaction().add(R.id.container_framelayout, main).commitNow()
        assertEquals(app.entryUrl + "?main_app_page=true", main.mWebView.page.pages().first())
    }

    @Test
    fun miniAppTrustsItsHostsAndMapsItsLocalHostToThePackage() {
        val app = DBMiniApp().apply {
            source_path = "/data/mini-app/7"
            place_local_host = "weimao.local"
            // Entries are comma separated with spaces. "*.service.example" matches the bare host
            // and subdomains at any depth, but not "badservice.example". "m.other.example" matches
            // only itself, not its parent.
            trust_host = "*.service.example, m.other.example"
        }
        assertTrue(app.isTrustHost("service.example"))
        assertTrue(app.isTrustHost("a.b.service.example"))
        assertTrue(app.isTrustHost("m.other.example"))
        assertFalse(app.isTrustHost("badservice.example"))
        assertFalse(app.isTrustHost("other.example"))
        // A lone "*" trusts every host.
        app.trust_host = "*"
        assertTrue(app.isTrustHost("any.example"))
        assertEquals("file:///data/mini-app/7/a/b.html?x=1", app.fixUrl("file://weimao.local/a/b.html?x=1"))
        assertEquals("https://weimao.local/a", app.fixUrl("https://weimao.local/a"))
        assertEquals("file://other.local/a", app.fixUrl("file://other.local/a"))
    }

    /**
     * Registers a resolver for ACTION_VIEW on the URL, so starting a view intent for it finds an
     * activity.
     */
    private fun handleView(url: String) = shadowOf(context.packageManager).addResolveInfoForIntent(
        Intent(Intent.ACTION_VIEW, Uri.parse(url)),
        ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "com.example.other"; name = "Handler" } })
}
