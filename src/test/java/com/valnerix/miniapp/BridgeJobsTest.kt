/*
 * Robolectric tests that drive the JavaScript bridge the way a page does: each test installs the
 * mini app through the backend upgrade check, opens its home screen, then calls jsNative.call with
 * a method name, an argument string and a callback id. Replies are read back from the PageWebView
 * shadow, which records the javascript: loads the bridge emits and matches them to ids. Scripts
 * the bridge evaluates stay pending until the test supplies the page's value with answer. Because
 * the bridge replies through the main looper, idle() must run before any callback or started
 * intent is read.
 */
package com.valnerix.miniapp

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.view.View
import androidx.appcompat.widget.Toolbar
import com.braronix.weimao.ui.login.LoginActivity
import com.valnerix.miniapp.config.PageStyle
import com.zzwx.utils.Utility
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/**
 * The shadow config makes every WebView here a PageWebView, which the page and jsNative extensions
 * depend on.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PageWebView::class])
class BridgeJobsTest {
    @get:Rule
    val screens = Screens()

    @Test
    fun j18_pageCallsRunPluginMethodsWithInjectedArgumentsAndAnswerThroughMingle() {
        val app = installMiniApp()
        val home = screens.home(app)
        val view = home.rootPage.mWebView
        val page = view.page

        // Replies are found by callback id, so every call within a test uses an id no other call
        // in that test uses.
        view.jsNative.call("getAppInfo", null, "7")
        idle()
        val (kind, data) = page.callback("7")
        assertEquals("Success", kind)
        JSONObject(data).let {
            assertEquals(Utility.getAppVersionName(home), it.opt("app_version"))
            assertEquals(app.version_name, it.getString("mini_app_version"))
            assertEquals(app.open_id, it.getLong("mode"))
        }

        // An unknown name answers Error with errno -1; the apostrophe checks that the name reaches
        // the JSON message without breaking the javascript: string.
        view.jsNative.call("no'SuchCall", "{}", "8")
        idle()
        assertEquals("Error" to """{"errno":"-1","errmsg":"no'SuchCall : No such method in native code..."}""", page.callback("8"))

        // queued commands: "ready" fetches the page's queue, "group" one group of it
        view.jsNative.call("ready", null, null)
        // "ready" makes the bridge evaluate fetchNativeCommands; the page's answer is a JSON array
        // of "method/args/id" entries, and id 9 getting a getAppInfo reply shows each entry is run
        // like a direct call.
        page.answer("javascript:window.mingle.fetchNativeCommands()", """["getAppInfo/{}/9"]""")
        idle()
        assertEquals("Success", page.callback("9").first)
        view.jsNative.call("group", "g1", null)
        // The group name "g1" is passed into the fetch script; its single entry names an unknown
        // method, so id 10 answers Error.
        page.answer("""javascript:window.mingle.fetchNativeGroupCommands("g1")""", """["noSuchCall/{}/10"]""")
        idle()
        assertEquals("Error", page.callback("10").first)
    }

    @Test
    fun j19_pluginCallsDoWhatTheirCodeSays() {
        val app = installMiniApp()
        val home = screens.home(app)
        val homeView = home.rootPage.mWebView

        // a page of the app's local host opens in a new screen with the page's sessionStorage and navBar style;
        // sacrifice closes the calling screen
        homeView.jsNative.call("startActivity",
            """{"title":"详情","url":"file://${app.place_local_host}/index.html","navBar":{"hideNavBar":true},"sacrifice":true}""", "1")
        // The new screen needs the page's sessionStorage, so the started intent is read only after
        // the page answers that script.
        idle()
        val sessions = JSONObject.quote("""{"k":"v"}""")
        homeView.page.answer("javascript:JSON.stringify(window.sessionStorage)", sessions)
        val intent = started()
        assertEquals(app.entryUrl, intent.getStringExtra("url"))
        assertEquals(sessions, intent.getStringExtra("sessions"))
        assertFalse(intent.getBooleanExtra("isHomePage", true))
        // The navBar style travels as a PageStyle parcelable in the "extra" bundle; hideNavBar is
        // why the toolbar is GONE on the opened screen.
        assertTrue(intent.getBundleExtra("extra")!!.getParcelable<PageStyle>("navBar")!!.hideNavBar)
        assertTrue(home.isFinishing)
        // With sacrifice the calling screen is already finishing, yet callback 1 still arrives
        // after a further idle.
        idle()
        assertEquals("Success", homeView.page.callback("1").first)
        val detail = screens.open(MiniAppActivity::class.java, intent)
        assertEquals(View.GONE, detail.findViewById<Toolbar>(R.id.toolbar).visibility)
        val fragment = detail.rootPage as MiniAppFragment
        val view = fragment.mWebView
        val js = view.jsNative

        // another host with clearTask starts a fresh task
        js.call("startActivity", """{"title":"外部","url":"https://m.service.example/a","clearTask":true}""", "2")
        idle()
        started().let {
            assertEquals("https://m.service.example/a", it.getStringExtra("url"))
            // The flags are exactly CLEAR_TASK plus NEW_TASK, and no app extra is set for a URL
            // outside the mini app.
            assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK, it.flags)
            assertNull(it.getParcelableExtra("app"))
        }

        // openUrl and checkAppAccessible, without and with an app for the URL
        js.call("checkAppAccessible", "weixin://pay", "3")
        js.call("openUrl", """{"url":"weixin://pay"}""", "4")
        idle()
        assertEquals("Success" to "false", view.page.callback("3"))
        assertEquals("Error", view.page.callback("4").first)
        assertEquals("没有安装应用!", ShadowToast.getTextOfLatestToast())
        // Registering a resolver for ACTION_VIEW on that URI makes both calls succeed, and openUrl
        // then starts a view intent carrying it.
        shadowOf(detail.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, Uri.parse("weixin://pay")),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "com.tencent.mm"; name = "Pay" } })
        js.call("checkAppAccessible", "weixin://pay", "5")
        js.call("openUrl", """{"url":"weixin://pay"}""", "6")
        idle()
        assertEquals("Success" to "true", view.page.callback("5"))
        assertEquals("Success", view.page.callback("6").first)
        assertEquals(Uri.parse("weixin://pay"), started().data)

        js.call("reload", null, "7")
        (detail.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(ClipData.newPlainText("t", "复制的'文字\\\n"))
        js.call("getClipboardText", null, "8")
        // isMethodSupport takes a JSON string literal, hence the inner quotes.
        js.call("isMethodSupport", "\"download\"", "9")
        js.call("isMethodSupport", "\"noSuchCall\"", "10")
        // With a null id no callback is expected; the effect shows in getEnableRefresh.
        js.call("enablePullRefresh", "false", null)
        idle()
        assertEquals(1, view.page.reloadInvocations)
        assertEquals("Success" to "复制的'文字\\\n", view.page.callback("8"))
        assertEquals("Success" to "true", view.page.callback("9"))
        assertEquals("Success" to "false", view.page.callback("10"))
        assertFalse(fragment.getEnableRefresh())

        js.call("finish", null, "11")
        idle()
        assertTrue(detail.isFinishing)
        assertEquals("Success", view.page.callback("11").first)

        // notifyUserLogout reaches the app plugin (WeimaoPlugin): the mini-app screens log out
        js.call("notifyUserLogout", null, null)
        idle()
        assertEquals(LoginActivity::class.java.name, started().component!!.className)
    }

}
