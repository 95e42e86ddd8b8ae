/*
 * Hosts the login screen, swapping an account-login fragment and an SMS-code fragment in one
 * container, and offers a one-key login that passes its token to SyncTokenActivity. Both fragments
 * get the optional DBMiniApp from the launching intent. They read the agreement checkbox through
 * callbacks set in onCreate. onCreate also registers the IWXAPI and a broadcast receiver that
 * registers it again, and onDestroy unregisters that receiver. Tapping the logo nine times opens a
 * dialog that flips the debug flags and exits the process.
 */
package com.braronix.weimao.ui.login

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.webkit.WebView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.gyf.immersionbar.ImmersionBar
import com.valnerix.miniapp.db.DBMiniApp
import com.valnerix.miniapp.utils.Extension
import com.braronix.weimao.component.Configure
import com.braronix.weimao.component.Constant
import com.braronix.weimao.component.toastError
import com.braronix.weimao.databinding.ActivityLoginBinding
import com.braronix.weimao.ui.login.fragment.LoginAccountFragment
import com.braronix.weimao.ui.login.fragment.PhoneCodeFragment
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.zzwx.log.log
import kotlin.system.exitProcess

class LoginActivity : AppCompatActivity() {

    /**
     * Set in onCreate; reading binding before that throws, because the getter asserts non-null.
     */
    private var _binding: ActivityLoginBinding? = null

    /**
     * Null when the intent has no "app" extra; the fragments and the one-key token sync receive it
     * unchanged.
     */
    private val mApp: DBMiniApp? by lazy { intent.getParcelableExtra<DBMiniApp>("app") }

    /**
     * Each fragment is built once, on first use, so switching modes reuses the same instance and
     * keeps the callbacks attached in onCreate.
     */
    private val accountLoginFragment: LoginAccountFragment by lazy { LoginAccountFragment.newInstance(mApp) }
    private val verifyCodeFragment: PhoneCodeFragment by lazy { PhoneCodeFragment.newInstance(mApp) }

    private val api: IWXAPI by lazy {
        WXAPIFactory.createWXAPI(this, "appid", false)
    }

    //点击Logo的次数
    var logoTapCount = 0

    /**
     * Kept so onDestroy can unregister the same receiver that onCreate registered.
     */
    private var refreshReceiver: BroadcastReceiver? = null

    private val binding get() = _binding!!

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        _binding = ActivityLoginBinding.inflate(layoutInflater)
        setContentView(binding.root)

        ImmersionBar.with(this)
            .statusBarDarkFont(true)
            .init()
        val agreementCheckbox = binding.agreementCheckbox

        // registerApp
        api.registerApp("appid")
        // Registration is repeated whenever the refresh broadcast arrives, so it still holds after
        // the other app refreshes, until this screen is destroyed.
        refreshReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                api.registerApp("appid")
            }
        }
        // The broadcast comes from another app, so from Android 13 on the receiver says it is exported.
        val refreshFilter = IntentFilter("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(refreshReceiver, refreshFilter, Context.RECEIVER_EXPORTED)
        } else {
            registerReceiver(refreshReceiver, refreshFilter)
        }

        Constant.assembleAgreement(this, agreementCheckbox)
        // The fragments ask for the checkbox state when they need it instead of holding a copy.
        accountLoginFragment.setAgreementStateCallback {
            agreementCheckbox.isChecked
        }
        verifyCodeFragment.setAgreementStateCallback {
            agreementCheckbox.isChecked
        }

        // Any value other than LOGIN_TYPE_SMS_CODE opens account mode, including a missing extra,
        // which defaults to LOGIN_TYPE_ACCOUNT.
        val loginType = intent.getIntExtra(LOGIN_TYPE, LOGIN_TYPE_ACCOUNT)
        switchMode(loginType != LOGIN_TYPE_SMS_CODE)
        binding.actionLoginOnekey.setOnClickListener {
            with(Extension) { it.safeClick() }
            oneKeyLogin()
        }

        binding.actionLoginAccount.setOnClickListener {
            switchMode(true)
        }

        binding.radioSMS.setOnClickListener {
            switchMode(false)
        }

        //进入测试模式
        binding.appLogo.setOnClickListener {
            //直接让用户点击进入到测试代码的情况
            logoTapCount ++

            if (logoTapCount == 9) {
                // The count resets once the dialog opens, so nine more taps are needed to show it
                // again; onResume also resets it.
                showSwitch()
                logoTapCount = 0
            }
        }
    }

    override fun onResume() {
        super.onResume()
        logoTapCount = 0
        // Only relabels the account button while the flag is on.
        if (Configure.isDebugMode){
            binding.actionLoginAccount.text = "测试模式登录"
        }
    }

    override fun onDestroy() {
        refreshReceiver?.let { unregisterReceiver(it) }
        super.onDestroy()
    }

    private fun showSwitch(){
        val dialog = AlertDialog.Builder(this)
            .setTitle("环境切换")
            .setMessage("需要重启App都会生效！")
            .setPositiveButton(
                "退出应用"
        ) { _, _ ->
            if (Configure.isDebugMode || Configure.isWebViewDebugging) {
                // If either debug flag is on, logging and WebView debugging are both switched off;
                // only when both flags are off are they switched on.
                log.setDebug(false)
                Configure.isDebugMode = false
                WebView.setWebContentsDebuggingEnabled(false)
            } else {
                log.setDebug(true)
                Configure.isDebugMode = true
                WebView.setWebContentsDebuggingEnabled(true)
            }

            // Ends the process right after the toggle, as the dialog message warns; the negative
            // button just dismisses the dialog.
            exitProcess(0)
        }.setNegativeButton("一会再说", null)
            .create()

        dialog.show()
    }

    /**
     * replace drops whatever fragment is in content_layout; choosing the current mode again swaps
     * in the same lazily built instance.
     */
    fun switchMode(isAccountMode: Boolean) {
        val fragment: Fragment =
            if (isAccountMode) accountLoginFragment else verifyCodeFragment
        supportFragmentManager
            .beginTransaction()
            .replace(com.braronix.weimao.R.id.content_layout, fragment)
            .commit()
    }

    private fun oneKeyLogin() {
        val oneKeyLogin = OneKeyLogin(this, false)
        val source = intent.getIntExtra(LOGIN_SOURCE, NORMAL)
        // When the screen was opened with the ONE_KEY source, the button only closes it instead of
        // starting another one-key flow.
        if (source == ONE_KEY) {
            finish()
            return
        }

        // On auth success, the context and token go to SyncTokenActivity.loginOneKey together with
        // mApp. Auth errors return false, and auth-page errors show a toast with the message.
        oneKeyLogin.login {
            auth {
                success { context: Context, token: String ->
                    SyncTokenActivity.loginOneKey(context, token, mApp)
                }
                error {
                    false
                }
            }
            authPage {
                onShow {

                }
                onError {
                    this@LoginActivity.toastError("一键登录失败：$it")
                }
            }
        }
    }

    companion object {
        const val LOGIN_SOURCE = "source"
        const val NORMAL = 1
        const val ONE_KEY = 2
        const val LOGIN_TYPE = "login_type"
        const val LOGIN_TYPE_ACCOUNT = 0
        const val LOGIN_TYPE_SMS_CODE = 1

        /**
         * Opens the screen as the root of a new task, clearing any activities already in that
         * task.
         */
        fun start(context: Context, app: DBMiniApp?) {
            val intent = Intent(context, LoginActivity::class.java)
            intent.putExtra("app", app)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }

        /**
         * Same as start but adds FLAG_ACTIVITY_CLEAR_TOP. Neither sets LOGIN_TYPE or LOGIN_SOURCE,
         * so the screen opens in account mode with the NORMAL source.
         */
        fun launch(context: Context, app: DBMiniApp?) {
            val intent = Intent(context, LoginActivity::class.java)
            intent.putExtra("app", app)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }
    }

}
