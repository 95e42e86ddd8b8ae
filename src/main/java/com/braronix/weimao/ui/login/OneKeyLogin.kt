/*
 * login runs the caller's block, which registers callbacks through auth and authPage, then sets up
 * the SDK helper: the listener, the SDK info, the page config, and last a token request. Results
 * come back to the listener: a page-start code calls onShow; a success code closes the page,
 * detaches the listener and passes the token to success; a failure does the same cleanup and goes
 * to error, then to onError if error did not handle it.
 */
package com.braronix.weimao.ui.login

import android.app.Activity
import android.content.Context
import com.braronix.weimao.BuildConfig
import com.braronix.weimao.ui.login.fragment.config.CustomXmlConfig
import com.braronix.weimao.ui.login.fragment.config.FullPortConfig
import com.mobile.auth.gatewayauth.PhoneNumberAuthHelper
import com.mobile.auth.gatewayauth.ResultCode
import com.mobile.auth.gatewayauth.TokenResultListener
import org.json.JSONObject

/**
 * One-key (carrier number) login over the phone-number auth SDK; [isFullPort] picks FullPortConfig
 * over CustomXmlConfig for the auth page.
 */
class OneKeyLogin(private val activity: Activity, private val isFullPort: Boolean) {

    /**
     * Holds the success and failure callbacks; a callback that is never set is skipped.
     */
    class Auth {
        internal var successBlock: ((Context, String) -> Unit)? = null
        internal var errorBlock: ((String) -> Boolean)? = null

        fun success(block: (Context, String) -> Unit) { successBlock = block }

        /**
         * Gets the SDK's failure code; returning true means the failure is handled and authPage's
         * onError is not called.
         */
        fun error(block: (String) -> Boolean) { errorBlock = block }
    }

    class AuthPage {
        internal var showBlock: (() -> Unit)? = null
        internal var errorBlock: ((String) -> Unit)? = null

        fun onShow(block: () -> Unit) { showBlock = block }

        fun onError(block: (String) -> Unit) { errorBlock = block }
    }

    private val auth = Auth()
    private val authPage = AuthPage()

    /**
     * Both builders only store blocks; nothing runs until login.
     */
    fun auth(block: Auth.() -> Unit) = auth.block()

    fun authPage(block: AuthPage.() -> Unit) = authPage.block()

    fun login(block: OneKeyLogin.() -> Unit) {
        // The block runs first, so the callbacks exist before any result can reach the listener.
        block()
        val helper = PhoneNumberAuthHelper.getInstance(activity, null)
        helper.setAuthListener(object : TokenResultListener {
            override fun onTokenSuccess(ret: String) {
                val json = JSONObject(ret)
                // Codes other than these two are ignored on the success path.
                when (json.optString("code")) {
                    ResultCode.CODE_START_AUTHPAGE_SUCCESS -> authPage.showBlock?.invoke()
                    ResultCode.CODE_SUCCESS -> {
                        // A token ends the flow: the page closes and no further result arrives.
                        helper.quitLoginPage()
                        helper.setAuthListener(null)
                        auth.successBlock?.invoke(activity, json.optString("token"))
                    }
                }
            }

            override fun onTokenFailed(ret: String) {
                val json = JSONObject(ret)
                helper.quitLoginPage()
                helper.setAuthListener(null)
                // A missing error block, or one returning false, falls through, and the page's
                // onError gets the SDK's msg rather than its code.
                if (auth.errorBlock?.invoke(json.optString("code")) != true) {
                    authPage.errorBlock?.invoke(json.optString("msg"))
                }
            }
        })
        helper.setAuthSDKInfo(BuildConfig.AUTH_SECRET)
        (if (isFullPort) FullPortConfig(activity, helper) else CustomXmlConfig(activity, helper)).configAuthPage()
        // The request starts only after the listener, SDK info and page config are in place.
        helper.getLoginToken(activity, 5000)
    }
}
