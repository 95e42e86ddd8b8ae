/*
 * Runs the app's first start as one Robolectric test, with native graphics so that screens can be
 * drawn to images. It clears the first-run state, then walks through the guide, the privacy
 * dialog, the package download and the login screen, driving each step with clicks and by draining
 * the main looper. It then logs in through the login page's JavaScript interface and shoots the
 * screen of the opened mini app.
 */
package com.braronix.weimao

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import androidx.core.view.children
import backend.Backend
import com.braronix.weimao.base.BaseSharePreference
import com.braronix.weimao.component.Configure
import android.widget.CheckBox
import backend.LoginApi
import com.braronix.weimao.ui.login.LoginActivity
import com.braronix.weimao.ui.login.LoginJavascriptAction
import com.braronix.weimao.ui.login.SyncTokenActivity
import com.braronix.weimao.ui.login.started
import com.braronix.weimao.ui.login.tap
import com.braronix.weimao.ui.login.text
import com.braronix.weimao.ui.login.webView
import com.valnerix.miniapp.manager.MiniAppManager
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The README's start command (`mvn test -Dtest=StartApp`): the backend stand-in, then Android's part under
 * Robolectric as a first-time user meets it: the guide, skip, the privacy dialog, agree, the mini-app package
 * download from the backend, and the login screen, with a PNG of each screen under target/start/.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {

    /**
     * Runs every task queued on the paused main looper, so posted work such as dialog shows and
     * observer calls happens before the next step.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Draws [views] (a screen, then any dialog windows centred over it) into target/start/[name].png. */
    private fun shot(name: String, vararg views: View) {
        // The first view sets the image size and the others are drawn centred on it; for example,
        // a 900 px wide dialog on a 1080 px screen starts 90 px in.
        val screen = views[0]
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        for (view in views) {
            canvas.save()
            canvas.translate((screen.width - view.width) / 2f, (screen.height - view.height) / 2f)
            view.draw(canvas)
            canvas.restore()
        }
        val out = File("target/start/$name.png").apply { parentFile!!.mkdirs() }
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("[start] $name: ${out.absolutePath}")
    }

    @Test
    fun start() {
        Backend.start()
        BaseSharePreference.getInstance().putBoolean("first_open", true)
        Configure.isUserAgreePrivacy = false
        Configure.user = null

        val launch = Robolectric.buildActivity(LaunchActivity::class.java).setup().get()
        idle()
        shot("1-guide", launch.window.decorView)

        // The pager keeps more than one page as children, so the skip button that is visible is
        // the one pressed.
        launch.mCubePager.children.map { it.findViewById<View>(R.id.skipTV) }.first { it.visibility == View.VISIBLE }.performClick()
        idle()
        val privacy = (launch.supportFragmentManager.findFragmentByTag("privacy") as PrivacyGuideDialog).requireDialog()
        shot("2-privacy", launch.window.decorView, privacy.window!!.decorView)

        privacy.findViewById<View>(R.id.agreeButton).performClick()
        // Polls up to 1000 times, about 20 s in all, so the background package check can finish;
        // firstNotNullOf throws if no activity has been started by then.
        val next = (1..1000).firstNotNullOf {
            idle()
            Thread.sleep(20)
            shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        }
        // Fails here if the check started by agreeing installed nothing.
        val app = MiniAppManager.getManager().miniApp!!
        println("[start] mini app ${app.app_name} ${app.version_name} unpacked into ${app.source_path}")

        val login = Robolectric.buildActivity(LoginActivity::class.java, next).setup().get()
        idle()
        shot("3-login", login.window.decorView)
        println("[start] ${login.javaClass.simpleName} shown")

        // Log in with an account added to the stand-in; the page's script stores the token and calls native.
        LoginApi.install(Backend.start())
        LoginApi.host(LoginApi.RELEASE).addAccount("13800138000", "weimao1")
        login.findViewById<CheckBox>(R.id.agreement_checkbox).isChecked = true
        login.text(R.id.username, "13800138000").text(R.id.password, "weimao1").tap(R.id.login)
        // The login tap starts SyncTokenActivity, whose intent is taken from the activities the
        // login screen started.
        val sync = Robolectric.buildActivity(SyncTokenActivity::class.java, started(login, SyncTokenActivity::class.java)).setup().get()
        (shadowOf(sync.webView()).getJavascriptInterface("native") as LoginJavascriptAction).onAuthorizationSuccess()
        // The interface registered as native is invoked directly; its success call opens
        // MainActivity, which hosts the mini app.
        val main = Robolectric.buildActivity(MainActivity::class.java, started(sync, MainActivity::class.java)).setup().get()
        idle()
        shot("4-mini-app", main.window.decorView)
    }
}
