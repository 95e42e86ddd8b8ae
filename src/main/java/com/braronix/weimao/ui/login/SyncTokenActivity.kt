/*
 * Signs a user in, then hands the resulting token to a mini app's web page before opening that
 * app. onCreate first sets up an off-screen WebView, shows a spinner, and picks one of five login
 * paths from the "type" extra. Each path calls LoginManager, and on success passes the user's
 * token to syncLoginToken. syncLoginToken writes the token into the page's localStorage through a
 * small script. That script calls back into the native bridge, which runs launch() to start
 * MainActivity. The companion builders create the intents whose extras onCreate and the login
 * methods read.
 */
package com.braronix.weimao.ui.login

import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.webkit.WebSettings
import android.webkit.WebView

import androidx.appcompat.app.AppCompatActivity

import com.valnerix.miniapp.MiniApp
import com.valnerix.miniapp.component.MiniAppWebConfig
import com.valnerix.miniapp.config.PageStyle
import com.valnerix.miniapp.db.DBMiniApp
import com.valnerix.miniapp.manager.MiniAppManager
import com.braronix.weimao.MainActivity
import com.braronix.weimao.component.toastError
import com.braronix.weimao.hybrid.WeimaoPlugin
import com.braronix.weimao.ui.login.model.LoggedInUser
import com.zzwx.log.log

import org.json.JSONObject

class SyncTokenActivity : AppCompatActivity() {

    /**
     * Each constant's ordinal is what travels in the "type" extra, so onCreate and the companion
     * builders agree only while both use this same order.
     */
    enum class SyncType {
        Account, Verify, AliLogin, Wechat, SyncToken
    }

    /**
     * Null when the starter passed no app, because every companion builder adds the extra only for
     * a non-null app.
     */
    private val mApp: DBMiniApp? by lazy { this.intent.getParcelableExtra<DBMiniApp>("app") }

    private val mLoginManager by lazy { LoginManager() }

    /**
     * Created lazily on first use in initWebView and never placed in a layout; it exists only to
     * run the token script against the mini app's origin.
     */
    private val mWebView: WebView by lazy { WebView(this) }

    /**
     * Created on the first showLoadingDialog call and then reused; every failure path and launch()
     * dismiss it.
     */
    private var mProgressDialog: ProgressDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must run before any login path, because it registers the "native" bridge that the token
        // script calls when it finishes.
        initWebView()

        showLoadingDialog("正在登录中")

        // A missing extra reads as 0, which is Account; index 4 maps to SyncToken, while an
        // out-of-range value such as 7 or -1 also falls back to Account.
        val type = when (val index = intent.getIntExtra("type", 0)) {
            in 0..SyncType.values().lastIndex -> SyncType.values()[index]
            else -> SyncType.Account
        }

        when (type) {
            SyncType.Account -> loginAccount()
            SyncType.Verify -> loginVerifyCode()
            SyncType.AliLogin -> loginAliOneKey()
            SyncType.Wechat -> loginWechat()
            SyncType.SyncToken -> {
                val token = this.intent.getStringExtra("token")
                // An empty or missing token ends the activity at once, and onDestroy then
                // dismisses the spinner.
                if (token.isNullOrEmpty()) {
                    finish()
                } else {
                    syncLoginToken(token)
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        hideLoadingDialog()
        // Destroys the lazy WebView. If initWebView never ran, this access would create it first.
        mWebView.destroy()
    }

    private fun loginAccount() {
        // Both extras must be present, because !! throws on null; loginAccount in the companion
        // always sets them.
        val account = this.intent.getStringExtra("account")!!
        val password = this.intent.getStringExtra("password")!!

        mLoginManager.loginAccount(account, password) {
            success {
                syncLoginUser(it)
            }
            failed {
                this@SyncTokenActivity.toastError("登录失败：$it")
                hideLoadingDialog()
                finish()
            }
        }
    }

    private fun loginVerifyCode() {
        val account = this.intent.getStringExtra("account")!!
        val verify = this.intent.getStringExtra("verify")!!
        mLoginManager.loginSmsCode(account, verify) {
            success {
                syncLoginUser(it)
            }
            failed {
                this@SyncTokenActivity.toastError("登录失败：$it")
                hideLoadingDialog()
                finish()
            }
        }
    }

    private fun loginWechat() {
        val code = this.intent.getStringExtra("code")!!

        mLoginManager.loginWx(code) {
            success {
                syncLoginUser(it)
            }
            // Shown when the WeChat account has no phone number bound; it ends like a failure, but
            // with a different message.
            bindPhone {
                this@SyncTokenActivity.toastError("请先绑定手机号")
                hideLoadingDialog()
                finish()
            }
            failed {
                this@SyncTokenActivity.toastError("登录失败：$it")
                hideLoadingDialog()
                finish()
            }
        }
    }

    private fun loginAliOneKey() {
        val token = this.intent.getStringExtra("token")!!
        mLoginManager.oneKeyLogin(token) {
            success {
                syncLoginUser(it)
            }
            failed {
                this@SyncTokenActivity.toastError("登录失败：$it")
                hideLoadingDialog()
                // Unlike the other failure paths, this one opens LoginActivity, in a cleared task
                // that closes this activity too.
                LoginActivity.launch(this@SyncTokenActivity, mApp)
            }
        }
    }


    private fun initWebView() {
        // Remote debugging of web contents follows the mini app protocol's flag and applies
        // process-wide, not only to this view.
        WebView.setWebContentsDebuggingEnabled(MiniApp.getInstance().protocol.enableWebContentsDebugging)
        val settings = mWebView.settings
        settings.javaScriptEnabled = true
        settings.setSupportZoom(true)//支持缩放这步很重要，因为使用手势控制的是这个缩放
        settings.setBuiltInZoomControls(false)//原生的缩放控件
        settings.savePassword = false
        settings.cacheMode = WebSettings.LOAD_NO_CACHE//不用缓存，只从网络获取数据.
        settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
        mWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null)

        settings.textZoom = 100
        settings.databaseEnabled = true
        settings.setAppCacheEnabled(true)

        settings.loadsImagesAutomatically = true// 加载图片, 自动下载图片
        settings.setSupportMultipleWindows(false)//是否支持多窗口
        settings.blockNetworkImage = false

        settings.allowFileAccess = true

        settings.allowFileAccessFromFileURLs = false
        settings.allowUniversalAccessFromFileURLs = false
        settings.javaScriptCanOpenWindowsAutomatically = true

        settings.layoutAlgorithm = WebSettings.LayoutAlgorithm.SINGLE_COLUMN
        settings.loadWithOverviewMode = false
        settings.useWideViewPort = false//设置webView推荐使用的窗口。使用html的viewport标签或者使用wideViewPort属性设置窗口大小

        settings.domStorageEnabled = true

        settings.setNeedInitialFocus(true)
        settings.setDefaultTextEncodingName("utf-8");
        settings.defaultFontSize = 16
        settings.minimumFontSize = 12//设置WebView支持的最小字体大小，默认为8
        settings.setGeolocationEnabled(true)
        // The geolocation, database and application cache settings all point at the same
        // "mini-app" folder under the cache dir, and databasePath is assigned that same path
        // twice.
        val appCacheDir = this.cacheDir.absolutePath + "/mini-app"
        settings.setGeolocationDatabasePath(appCacheDir)
        settings.databasePath = appCacheDir//设置数据库路径
        settings.setAppCachePath(appCacheDir)//设置Application Caches缓存目录
        settings.setAppCacheMaxSize(java.lang.Long.MAX_VALUE)//设置Application Caches缓存大小
        settings.databasePath = this.cacheDir.absolutePath + "/mini-app"

        // The lambda runs when the page calls native.onAuthorizationSuccess(). It logs and then
        // opens the mini app through launch().
        mWebView.addJavascriptInterface(LoginJavascriptAction {
            log.e(false, "【SyncTokenActivity】Authorization Success")
            launch()
        }, "native")

    }


    private fun syncLoginToken(auth: String) {

        // The intent's app takes priority; without one, the manager's current mini app is used,
        // and with neither the login ends with an error toast.
        val miniApp: DBMiniApp? = this.mApp ?: MiniAppManager.getManager().miniApp

        if (miniApp != null) {
            val entryUrl: String = miniApp.entryUrl

            // 将 token 写入页面的 localStorage，写入成功后回调原生
            val html =
                """<script>(function(w) {
        w.localStorage.setItem('token', ${JSONObject.quote(auth)});
        let authed = localStorage.getItem('token');
        if (authed != null && authed.length > 0) {
            w.native.onAuthorizationSuccess();
        }
    })(window);</script>
"""


            // Loading the script with entryUrl as the base URL puts localStorage under entryUrl's
            // origin, so the mini app later sees the token. JSONObject.quote turns a token such as
            // ab"c into the literal "ab\"c". The callback fires only if the read-back value is
            // non-empty.
            mWebView.loadDataWithBaseURL(entryUrl, html, "text/html", "utf-8", null)
        } else {
            toastError("应用错误！")
            finish()
        }
    }

    /**
     * Every successful login path ends here, so only the token of the logged-in user reaches the
     * page.
     */
    internal fun syncLoginUser(user: LoggedInUser) {
        syncLoginToken(user.token)
    }


    private fun launch() {
        hideLoadingDialog()

        // Always reads the manager's mini app, not mApp, and throws if the manager has none. The
        // activity is not finished here.
        val miniApp = MiniAppManager.getManager().miniApp!!

        val config = JSONObject()
        config.put("hideNavBar", true)
        config.put("hideAppBar", true)
        // 配置H5标题栏的颜色，淡蓝色
        config.put("appBarColor", "#0883f9")
        val appBar = JSONObject()
        appBar.put("type", "flat")
        // The two comma-separated colors pair with the two entries in "offsets".
        appBar.put("colors", "#239bff,#017df7")
        appBar.put("offsets", "0,1")
        appBar.put("angle", 0)
        config.put("appBar", appBar)

        // The style JSON, WeimaoPlugin and the mini app together form the config that
        // MainActivity.startApp receives.
        val style = PageStyle.from(config, null)
        val miniAppConfig =
            MiniAppWebConfig.getMiniAppConfig(miniApp, WeimaoPlugin::class.java, style)
        MainActivity.startApp(this, miniApp, miniAppConfig)

    }


    private fun showLoadingDialog(hint: String) {
        // Reuses one dialog, so repeated calls only change its message instead of stacking
        // dialogs.
        if (mProgressDialog == null) {
            mProgressDialog = ProgressDialog(this)
            mProgressDialog?.setProgressStyle(ProgressDialog.STYLE_SPINNER)
        }
        mProgressDialog?.setMessage(hint)
        // The user can dismiss the spinner with back, but nothing cancels the login, so its
        // callbacks still run afterwards.
        mProgressDialog?.setCancelable(true)
        mProgressDialog?.show()
    }

    internal fun hideLoadingDialog() {
        // Does nothing if the dialog was never created.
        mProgressDialog?.dismiss()
    }


    companion object {
        /**
         * Each builder sets exactly the extras its login method reads with !!, plus the optional
         * app and the type ordinal.
         */
        fun loginAccount(context: Context, account: String, password: String, app: DBMiniApp?) {
            val intent = Intent(context, SyncTokenActivity::class.java)
            intent.putExtra("account", account)
            intent.putExtra("password", password)
            if (app != null) {
                intent.putExtra("app", app)
            }
            intent.putExtra("type", SyncType.Account.ordinal);
            context.startActivity(intent)
        }

        fun loginVerifyCode(
            context: Context,
            account: String,
            verifyCode: String,
            app: DBMiniApp?
        ) {
            val intent = Intent(context, SyncTokenActivity::class.java)
            intent.putExtra("account", account)
            intent.putExtra("verify", verifyCode)
            if (app != null) {
                intent.putExtra("app", app)
            }
            intent.putExtra("type", SyncType.Verify.ordinal)
            context.startActivity(intent)
        }

        fun loginWechat(context: Context, code: String, app: DBMiniApp?) {
            val intent = Intent(context, SyncTokenActivity::class.java)
            intent.putExtra("code", code)
            if (app != null) {
                intent.putExtra("app", app)
            }
            intent.putExtra("type", SyncType.Wechat.ordinal)
            context.startActivity(intent)
        }

        fun loginOneKey(context: Context, token: String, app: DBMiniApp?) {
            val intent = Intent(context, SyncTokenActivity::class.java)
            intent.putExtra("token", token)
            if (app != null) {
                intent.putExtra("app", app)
            }
            intent.putExtra("type", SyncType.AliLogin.ordinal)
            context.startActivity(intent)
        }

        /**
         * Skips the login request and goes straight to writing an existing token into the page; an
         * empty token makes onCreate finish at once.
         */
        fun syncToken(context: Context, token: String, app: DBMiniApp?) {
            val intent = Intent(context, SyncTokenActivity::class.java)
            intent.putExtra("token", token)
            if (app != null) {
                intent.putExtra("app", app)
            }
            intent.putExtra("type", SyncType.SyncToken.ordinal)
            context.startActivity(intent)
        }
    }
}
