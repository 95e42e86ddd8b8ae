/*
 * Drives the login screens end to end against LoginApi, installed on a local Backend before each
 * test: account and password, SMS code, register, password reset, one-key, WeChat code, token sync
 * into the mini app page, and logout through the JavaScript bridge. Each test uses a random phone
 * number, so accounts left on the shared server do not clash. The top-level helpers (await,
 * started, tap, text, loginScreen, lastToast) step the main looper while OkHttp threads answer,
 * and other test classes in this package reuse them. codeForm stores the intent it captured in
 * request, and formDone uses it to deliver the form's result back to the login screen.
 */
package com.braronix.weimao.ui.login

import android.app.Activity
import android.content.Intent
import android.graphics.Rect
import android.os.Looper
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import backend.Backend
import backend.LoginApi
import com.braronix.weimao.LaunchActivity
import com.braronix.weimao.MainActivity
import com.braronix.weimao.R
import com.braronix.weimao.component.Configure
import com.braronix.weimao.ui.login.fragment.PhoneCodeFragment
import com.braronix.weimao.ui.login.model.LoggedInUser
import com.braronix.weimao.ui.login.model.StorageUser
import com.mobile.auth.gatewayauth.PhoneNumberAuthHelper
import com.valnerix.miniapp.MiniAppFragment
import com.valnerix.miniapp.db.DBMiniApp
import com.valnerix.miniapp.manager.MiniAppManager
import com.valnerix.miniapp.manager.MiniAppObserver
import com.valnerix.miniapp.db.DBMiniAppPackage
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import kotlin.random.Random

@RunWith(RobolectricTestRunner::class)
class LoginJobsTest {
    /**
     * Server-side view of the release host, used to seed accounts, read sent SMS codes and resolve
     * tokens to phones.
     */
    private val server = LoginApi.host(LoginApi.RELEASE)
    private var request: Intent? = null
    /**
     * "139" plus eight zero-padded random digits; for example, 42 gives 13900000042.
     */
    private fun newPhone() = "139%08d".format(Random.nextInt(100_000_000))

    @Before
    fun setUp() = LoginApi.install(Backend.start())

    @After
    fun tearDown() {
        // carrierToken is static, so it is cleared to keep one test's token out of the next.
        PhoneNumberAuthHelper.carrierToken = null
    }

    // Agreement, phone and password rules; a login reaches token sync and caches the account; a wrong password
    // shows the server's message; the next login screen is prefilled.
    @Test
    fun j07_accountLogin() {
        val phone = newPhone()
        server.addAccount(phone, "secret7")
        // Android 14 refuses a receiver for another app's broadcasts that doesn't say it is exported
        System.setProperty("robolectric.validateReceiverExportFlags", "true")
        // The property applies only while the screen is created; finally clears it even if
        // creation throws.
        val login = try { loginScreen() } finally { System.clearProperty("robolectric.validateReceiverExportFlags") }
        // the form scrolls inside its space until the whole button shows on the default screen
        val button = login.findViewById<View>(R.id.login)
        // Asks the form to scroll the whole button into view, then checks that its visible height
        // equals its full height.
        button.requestRectangleOnScreen(Rect(0, 0, button.width, button.height), true)
        idle()
        val shown = Rect()
        assertTrue(button.getGlobalVisibleRect(shown) && button.height > 0 && shown.height() == button.height)
        login.text(R.id.username, phone).text(R.id.password, "secret7").tap(R.id.login)
        // Without the agreement ticked, the login is stopped with the agreement toast.
        assertEquals(login.getString(R.string.custom_toast), lastToast())
        login.findViewById<CheckBox>(R.id.agreement_checkbox).isChecked = true
        // Checks an empty phone, a seven-digit phone and a five-character password, in that order,
        // each with its own toast.
        for ((user, pw, msg) in listOf(Triple("", "secret7", "手机号码错误！"), Triple("2390000", "secret7", "手机号码错误！"),
                Triple(phone, "12345", "密码长度错误！"))) {
            login.text(R.id.username, user).text(R.id.password, pw).tap(R.id.login)
            assertEquals(msg, lastToast())
        }
        login.text(R.id.username, phone).text(R.id.password, "wrong77").tap(R.id.login)
        await { lastToast() == "账号或密码错误" }
        // After a failed login the fields are usable again.
        assertTrue(login.findViewById<EditText>(R.id.username).isEnabled)
        login.text(R.id.password, "secret7").tap(R.id.login)
        val sync = started(login, SyncTokenActivity::class.java)
        assertEquals(phone, server.mobileOf(sync.getStringExtra("token")))
        // -1 is the default, so a missing type extra fails instead of matching.
        assertEquals(SyncTokenActivity.SyncType.SyncToken.ordinal, sync.getIntExtra("type", -1))
        assertEquals(StorageUser(phone, "secret7"), Configure.cachedUser)
        assertEquals(phone, loginScreen().findViewById<EditText>(R.id.username).text.toString())
    }

    // The SMS radio shows the code screen; a code is sent to the typed phone; a wrong code is refused, the sent
    // one logs in.
    @Test
    fun j08_smsCodeLogin() {
        val phone = newPhone()
        val login = loginScreen()
        login.findViewById<CheckBox>(R.id.agreement_checkbox).isChecked = true
        login.tap(R.id.radioSMS)
        idle()
        assertTrue(login.supportFragmentManager.findFragmentById(R.id.content_layout) is PhoneCodeFragment)
        assertEquals("没有账号？立即注册", login.findViewById<TextView>(R.id.register).text.toString())
        login.text(R.id.username, phone).tap(R.id.smsCode)
        await { lastToast() == "验证码已发送" }
        val code = server.smsCode(phone)
        // Prefixing "x" makes a code the server rejects.
        login.text(R.id.verify_code, "x$code").tap(R.id.login)
        await { lastToast() == "验证码错误" }
        login.text(R.id.verify_code, code).tap(R.id.login)
        assertEquals(phone, server.mobileOf(started(login, SyncTokenActivity::class.java).getStringExtra("token")))
    }

    // "立即注册" opens the register form with the phone; a wrong code is refused; success returns the account,
    // which the login form fills in and logs in with.
    @Test
    fun j09_register() {
        val phone = newPhone()
        val login = loginScreen()
        login.text(R.id.username, phone)
        val link = login.findViewById<TextView>(R.id.register)
        (link.text as Spanned).getSpans(0, link.text.length, ClickableSpan::class.java).single().onClick(link)
        val form = codeForm<RegisterActivity>(login, phone, "newpass9")
        form.text(R.id.et_code, "x").tap(R.id.btn_submit)
        await { lastToast() == "验证码错误" }
        formDone(login, form, phone, "newpass9")
    }

    // "忘记密码" opens the reset form; the new password comes back to the form and logs in.
    @Test
    fun j10_resetPassword() {
        val phone = newPhone()
        server.addAccount(phone, "oldpass0")
        val login = loginScreen()
        login.text(R.id.username, phone).tap(R.id.forgetPassword)
        formDone(login, codeForm<ForgetPasswordActivity>(login, phone, "newpass0"), phone, "newpass0")
    }

    // With a carrier token the one-key button logs in at ali_mobile_login and syncs the token; when one-key is
    // unavailable the launch screen falls back to LoginActivity.
    @Test
    fun j11_oneKeyLogin() {
        val app = installedMiniApp()
        val phone = newPhone()
        // The carrier token is issued for this phone, so the one-key login resolves to it.
        PhoneNumberAuthHelper.carrierToken = server.issueOneKeyToken(phone)
        val login = Robolectric.buildActivity(LoginActivity::class.java, Intent().putExtra("app", app)).setup().get()
        login.tap(R.id.action_login_onekey)
        val started = started(login, SyncTokenActivity::class.java)
        assertEquals(SyncTokenActivity.SyncType.AliLogin.ordinal, started.getIntExtra("type", -1))
        val sync = Robolectric.buildActivity(SyncTokenActivity::class.java, started).setup().get()
        // Waits until the sync page has been loaded into the WebView.
        await { sync.webView().let { shadowOf(it).lastLoadDataWithBaseURL } }
        assertEquals(phone, server.mobileOf(Configure.user!!.token))

        PhoneNumberAuthHelper.carrierToken = null
        val launch = Robolectric.buildActivity(LaunchActivity::class.java).setup().get()
        Configure.user = null
        // With no carrier token and no user, next must open LoginActivity and finish the launch
        // screen.
        launch.next(app)
        started(launch, LoginActivity::class.java)
        assertTrue(launch.isFinishing)
    }

    // A known WeChat code logs in; a code with no bound phone (200201) asks to bind one; an unknown code fails.
    @Test
    fun j12_wechatLogin() {
        val app = installedMiniApp()
        val phone = newPhone()
        val sync = syncScreen { SyncTokenActivity.loginWechat(it, server.wechatCode(phone), app) }
        await { shadowOf(sync.webView()).lastLoadDataWithBaseURL }
        assertEquals(phone, server.mobileOf(Configure.user!!.token))
        // A code with no bound phone asks for binding, and an unknown code fails; both end by
        // finishing the screen.
        for ((code, msg) in listOf(server.wechatCode(null) to "请先绑定手机号", "nope" to "登录失败：微信授权码无效")) {
            val failed = syncScreen { SyncTokenActivity.loginWechat(it, code, app) }
            await { failed.isFinishing }
            assertEquals(msg, lastToast())
        }
    }

    // The token goes into the mini app's localStorage page; the page's native.onAuthorizationSuccess() opens
    // MainActivity on the installed mini app. Failures toast and finish; a failed one-key login returns to login in a
    // new task.
    @Test
    fun j13_tokenSync() {
        val app = installedMiniApp()
        // The token contains a quote so the check can confirm it is JSON-quoted into the script.
        val sync = syncScreen { SyncTokenActivity.syncToken(it, "tok\"en", app) }
        val page = shadowOf(sync.webView()).lastLoadDataWithBaseURL
        assertEquals(app.entryUrl, page.baseUrl)
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, sync.webView().settings.mixedContentMode)
        assertTrue(page.data.contains("setItem('token', ${JSONObject.quote("tok\"en")})"))
        (shadowOf(sync.webView()).getJavascriptInterface("native") as LoginJavascriptAction).onAuthorizationSuccess()
        val main = started(sync, MainActivity::class.java)
        assertEquals(app.entryUrl, main.getStringExtra("url"))

        val back = started(syncScreen { SyncTokenActivity.loginOneKey(it, "not-issued", app) }, LoginActivity::class.java)
        assertTrue(back.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        assertEquals("登录失败：一键登录认证失败", lastToast())

        // An empty token finishes the screen at once.
        assertTrue(syncScreen { SyncTokenActivity.syncToken(it, "", app) }.isFinishing)
    }

    // A 20000 login reply without a token, or a reply that is not JSON, ends the attempt as a failure instead of
    // leaving the spinner up or crashing.
    @Test
    fun loginReplyWithoutTokenOrNotJson() {
        val login = loginScreen()
        login.findViewById<CheckBox>(R.id.agreement_checkbox).isChecked = true
        try {
            for (reply in listOf("{\"code\":20000,\"data\":{}}", "<html>502 Bad Gateway</html>")) {
                // Serves this reply for the password-login path in place of the normal handler.
                Backend.start().handle("/api/auth/password_login") { Backend.send(it, 200, "application/json", reply.toByteArray()) }
                // Clears toasts so the previous pass's failure toast cannot satisfy the wait.
                ShadowToast.reset()
                login.text(R.id.username, newPhone()).text(R.id.password, "secret7").tap(R.id.login)
                await { lastToast() == "登录失败" }
                assertEquals(View.GONE, login.findViewById<View>(R.id.loading).visibility)
            }
        } finally {
            // Installs LoginApi on Backend.start() again, even after a failed assertion.
            LoginApi.install(Backend.start())
        }
    }

    // The bridge's notifyUserLogout clears the user, opens LoginActivity in a new task and closes the mini app.
    @Test
    fun j15_logout() {
        val app = installedMiniApp()
        Configure.user = LoggedInUser("t", "{}")
        val sync = syncScreen { SyncTokenActivity.syncToken(it, "t", app) }
        (shadowOf(sync.webView()).getJavascriptInterface("native") as LoginJavascriptAction).onAuthorizationSuccess()
        // Builds MainActivity from the intent the sync screen started.
        val main = Robolectric.buildActivity(MainActivity::class.java, shadowOf(sync).nextStartedActivity).setup().get()
        idle()
        val web = (main.supportFragmentManager.findFragmentByTag("root") as MiniAppFragment).mWebView
        val bridge = shadowOf(web).getJavascriptInterface("jsNative")
        // The bridge's call method is invoked by reflection, with the method name, a JSON argument
        // and "1".
        bridge.javaClass.getMethod("call", String::class.java, String::class.java, String::class.java).invoke(bridge, "notifyUserLogout", "{}", "1")
        idle()
        assertNull(Configure.user)
        assertTrue(main.isFinishing)
        val next = started(main, LoginActivity::class.java)
        assertTrue(next.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0 && next.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
    }

    /** The SyncTokenActivity that [start] opens from another screen. */
    private fun syncScreen(start: (Activity) -> Unit): SyncTokenActivity {
        // A plain activity starts the sync screen, which is then built from the intent it started.
        val starter = Robolectric.buildActivity(Activity::class.java).setup().get()
        start(starter)
        return Robolectric.buildActivity(SyncTokenActivity::class.java, shadowOf(starter).nextStartedActivity).setup().get()
    }

    /**
     * T is RegisterActivity or a subclass. The captured intent is kept in request, and the form is
     * left with its code sent and the password typed.
     */
    private inline fun <reified T : RegisterActivity> codeForm(login: LoginActivity, phone: String, password: String): T {
        request = shadowOf(login).nextStartedActivityForResult.intent
        assertEquals(phone, request!!.getStringExtra("phone"))
        val form = Robolectric.buildActivity(T::class.java, request).setup().get()
        form.tap(R.id.tv_send_code)
        await { lastToast() == "验证码已发送" }
        form.text(R.id.et_password, password)
        return form
    }

    private fun formDone(login: LoginActivity, form: RegisterActivity, phone: String, password: String) {
        // Submits the SMS code the server sent, so the form must succeed and finish.
        form.text(R.id.et_code, server.smsCode(phone)).tap(R.id.btn_submit)
        await { form.isFinishing }
        val result = shadowOf(form)
        assertEquals(Activity.RESULT_OK, result.resultCode)
        // Passes the form's result to the login screen with the same request intent, which must
        // fill in the password.
        shadowOf(login).receiveResult(request, result.resultCode, result.resultIntent)
        assertEquals(password, login.findViewById<EditText>(R.id.password).text.toString())
        login.findViewById<CheckBox>(R.id.agreement_checkbox).isChecked = true
        login.tap(R.id.login)
        assertEquals(phone, server.mobileOf(started(login, SyncTokenActivity::class.java).getStringExtra("token")))
    }
}

/** Installs the stand-in's published mini app through the app's own MiniAppManager.checkApp. */
internal fun installedMiniApp(): DBMiniApp {
    // Returns the app the manager already holds; otherwise it checks the published product file
    // and waits.
    val manager = MiniAppManager.getManager()
    manager.miniApp?.let { return it }
    var done = false
    val observer = object : MiniAppObserver {
        // Either "no update needed" or "upgraded" ends the wait; a package download alone does
        // not.
        override fun noNeedUpdate() { done = true }
        override fun onDownloadPackage(appPackage: DBMiniAppPackage) {}
        override fun onUpgrade(app: DBMiniApp) { done = true }
    }
    manager.register(observer)
    manager.checkApp("https://storage.service.example/product/app/publish/resource/product.json", false)
    await { done }
    manager.unregister(observer)
    return manager.miniApp!!
}

/**
 * Runs every task on the main looper that is due now, without moving the clock.
 */
internal fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Runs the main looper until [value] gives non-null/true, for at most 10 s (requests run on OkHttp's threads). */
internal fun <T> await(value: () -> T?): T {
    val end = System.currentTimeMillis() + 10_000
    while (true) {
        idle()
        val v = value()
        // v != false lets one helper wait both for a true condition and for a non-null value. null
        // and false keep it looping; anything else is returned.
        if (v != null && v != false) return v
        // After 10 s it throws IllegalStateException, with the latest toast in the message to help
        // diagnosis.
        check(System.currentTimeMillis() < end) { "timed out; last toast: ${lastToast()}" }
        Thread.sleep(20)
    }
}

/** The next activity of class [cls] that [from] starts (others it started before are skipped). */
internal fun started(from: Activity, cls: Class<*>): Intent =
    await { generateSequence { shadowOf(from).nextStartedActivity }.firstOrNull { it.component?.className == cls.name } }

/**
 * Toasts with a custom TextView give that view's text, plain toasts give their message, and no
 * toast gives null.
 */
internal fun lastToast(): String? = ShadowToast.getLatestToast()?.let { (it.view as? TextView)?.text?.toString() ?: ShadowToast.getTextOfLatestToast() }

/**
 * Each call builds a new LoginActivity and runs the tasks it posted.
 */
internal fun loginScreen(): LoginActivity = Robolectric.buildActivity(LoginActivity::class.java).setup().get().also { idle() }

/**
 * Both extensions return the activity so that text and tap calls can be chained.
 */
internal fun <A : Activity> A.text(id: Int, value: String?): A = apply { findViewById<TextView>(id).text = value }

/**
 * Idles after the click so the click's posted work has run before the next step.
 */
internal fun <A : Activity> A.tap(id: Int): A = apply { findViewById<View>(id).performClick(); idle() }

/**
 * Reads the backing field that Kotlin gives a lazy property named mWebView. Reading value creates
 * the WebView if it has not been created yet.
 */
internal fun SyncTokenActivity.webView(): WebView =
    (javaClass.getDeclaredField("mWebView\$delegate").apply { isAccessible = true }.get(this) as Lazy<*>).value as WebView
