/*
 * Checks the hidden developer switch. Nine logo taps on the login screen open a warning dialog,
 * BuildActivity's switches turn on debug mode and WebView debugging, and a login screen created
 * afterwards offers and completes login against the debug host. The shared helpers come from
 * LoginJobsTest.kt.
 */
package com.braronix.weimao.ui.login

import android.content.DialogInterface
import android.widget.CheckBox
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import backend.Backend
import backend.LoginApi
import com.braronix.weimao.BuildActivity
import com.braronix.weimao.R
import com.braronix.weimao.component.Configure
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/**
 * The switch takes effect after a restart (Constant.URLs reads the mode once); a config of its own gives this
 * class its own sandbox, so the app's classes load afresh, as in the restarted process.
 */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["com.braronix.weimao.component.Constant"])
class LoginDebugSwitchTest {

    @Test
    fun j14_logoTapsBuildSwitchesAndDebugHost() {
        LoginApi.install(Backend.start())
        val login = loginScreen()
        // Eight taps must not open the dialog yet; the ninth does.
        repeat(8) { login.tap(R.id.app_logo) }
        assertNull(ShadowDialog.getLatestDialog())
        login.tap(R.id.app_logo)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("需要重启App都会生效！", dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        // Closes the warning with its negative button, so a later latest dialog can be told apart
        // from it.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()

        val build = Robolectric.buildActivity(BuildActivity::class.java).setup().get()
        build.tap(R.id.debug_switch).tap(R.id.webview_debug_switch)
        assertTrue(Configure.isDebugMode && Configure.isWebViewDebugging)
        assertTrue(ShadowDialog.getLatestDialog() != dialog && ShadowDialog.getLatestDialog().isShowing)

        val phone = "13900000014"
        // The account exists only on the debug host, so a token that resolves there proves the
        // login went to that host.
        LoginApi.host(LoginApi.DEBUG).addAccount(phone, "debug14")
        val again = loginScreen()
        // In debug mode the account login action's label changes, which confirms that the new
        // screen read the new mode.
        assertEquals("测试模式登录", again.findViewById<TextView>(R.id.action_login_account).text.toString())
        again.findViewById<CheckBox>(R.id.agreement_checkbox).isChecked = true
        again.text(R.id.username, phone).text(R.id.password, "debug14").tap(R.id.login)
        val token = started(again, SyncTokenActivity::class.java).getStringExtra("token")
        assertEquals(phone, LoginApi.host(LoginApi.DEBUG).mobileOf(token))
    }
}
