/*
 * Wraps the login, sign-up and password-reset HTTP calls and turns each server reply into caller
 * callbacks. Every public method builds a form POST, creates a fresh LoginResult, lets the
 * caller's block register handlers on it, then executes the request with that same object as the
 * response callback. LoginResult parses the JSON reply, picks a handler by its "code" field, and
 * on a login with a token stores the user in Configure before reporting it. The listener
 * interfaces only narrow which registration methods each caller sees, while one class implements
 * them all.
 */
package com.braronix.weimao.ui.login

import android.os.Build
import com.braronix.weimao.WeimaoApp
import com.braronix.weimao.component.Configure
import com.braronix.weimao.component.Constant
import com.braronix.weimao.ui.login.model.LoggedInUser
import com.zhy.http.okhttp.OkHttpUtils
import com.zhy.http.okhttp.callback.StringCallback
import com.zzwx.utils.Utility
import okhttp3.Call
import org.json.JSONException
import org.json.JSONObject

class LoginManager {

    /**
     * Read once, on the first request that sends it, then reused by every later request from this
     * instance.
     */
    private val version by lazy { Utility.getAppVersionName(WeimaoApp.shared) }
    /**
     * Sent as "equipment"; for example brand "Xiaomi", model "Mi 9" and SDK 29 give "xiaomi/mi
     * 9/29".
     */
    private val device by lazy { String.format("%s/%s/%s", Build.BRAND.lowercase(), Build.MODEL.lowercase(), Build.VERSION.SDK_INT) }

    interface OnRequestFailedListener {
        fun failed(callback: ((String?) -> Unit))
    }

    interface OnRequestStateListener : OnRequestFailedListener {
        fun success(callback: () -> Unit)
    }

    interface OnUserLoginResultListener : OnRequestFailedListener {
        fun success(callback: (LoggedInUser) -> Unit)
    }

    interface OnWechatLoginResultListener : OnUserLoginResultListener {
        fun bindPhone(callback: (String?) -> Unit)
    }

    /**
     * Holds at most one handler per outcome; registering again replaces the earlier one, and any
     * handler left unset is skipped when its outcome arrives.
     */
    private inner class LoginResult : StringCallback(),
        OnUserLoginResultListener,
        OnRequestStateListener,
        OnWechatLoginResultListener {

        private var _bindPhone: ((String?) -> Unit)? = null
        private var _failed: ((String?) -> Unit)? = null
        private var _success: (() -> Unit)? = null
        private var _loginSuccess: ((LoggedInUser) -> Unit)? = null

        override fun success(callback: () -> Unit) {
            _success = callback
        }

        /**
         * Overloads the no-argument success; Kotlin chooses between them by the lambda's parameter
         * type, so a block written against OnUserLoginResultListener registers this one.
         */
        override fun success(callback: (LoggedInUser) -> Unit) {
            _loginSuccess = callback
        }

        override fun failed(callback: (String?) -> Unit) {
            _failed = callback
        }

        override fun bindPhone(callback: (String?) -> Unit) {
            _bindPhone = callback
        }

        /**
         * Transport errors always pass a non-null string, empty when the exception has no message,
         * unlike the null used for unreadable bodies.
         */
        override fun onError(call: Call?, e: Exception?) {
            _failed?.invoke(e?.message ?: "")
        }

        override fun onResponse(response: String?) {
            // A null body, or one that is not JSON (e.g. an error page), reaches the failure
            // handler as null, which lets it be told apart from a transport error.
            if(response == null) {
                _failed?.invoke(null)
                return
            }
            val json = try { JSONObject(response) } catch (e: JSONException) { _failed?.invoke(null); return }
            val code = json.optInt("code")
            // 20000: request succeeded; 200201: the account still needs a bound phone
            when(code) {
                20000 -> {
                    val data = json.optJSONObject("data")
                    val token = data?.optString("token")
                    // A 20000 reply with no "data" or an empty token counts as a plain success.
                    // The code-sending, register and reset requests rely on this path; a login,
                    // which has no plain success handler, gets it as a failure.
                    if(token.isNullOrEmpty())
                        // The Elvis branch runs only when no plain success handler is set, because
                        // an invoked handler returns Unit, which is not null.
                        _success?.invoke() ?: _failed?.invoke(json.optString("msg"))
                    else {
                        val user = LoggedInUser(token, response)
                        // The user is stored before the handler runs, so the handler can already
                        // read it from Configure.
                        Configure.user = user
                        _loginSuccess?.invoke(user)
                    }
                }
                // The interfaces of the request methods other than loginWx do not offer bindPhone,
                // so there this handler stays unset and the reply calls nothing. Any code besides
                // these two reports the server's "msg", or an empty string when it is absent.
                200201 -> {
                    val data = json.optJSONObject("data")
                    val token = data?.optString("token")
                    // The token is null when "data" is missing and may be empty when "data" holds
                    // no token.
                    _bindPhone?.invoke(token)
                }
                else -> _failed?.invoke(json.optString("msg"))
            }
        }

    }

    /**
     * The caller's block runs on the new LoginResult before execute, so its handlers are in place
     * before any reply can arrive.
     */
    fun oneKeyLogin(aliToken: String, callback: OnUserLoginResultListener.() -> Unit) {
        val request = OkHttpUtils.post()
            .url(Constant.URLs.oneKeyLogin)
            .run {
                addHeader("Accept", "application/json")
                addParams("accessToken", aliToken)
                addParams("version", version)
                addParams("equipment", device)
                addParams("agent_popularize_id", "0")
                addParams("agent_id", "0")
            }
            .build()
        // A new LoginResult per call keeps the handlers of overlapping requests apart.
        val result = LoginResult()
        callback.invoke(result)
        request.execute(result)
    }

    /**
     * The WeChat authorization code is posted as "code"; the block may also register bindPhone for
     * the 200201 reply.
     */
    fun loginWx(code: String, callback: OnWechatLoginResultListener.() -> Unit) {
        val request = OkHttpUtils.post()
            .url(Constant.URLs.wxAuth)
            .run {
                addHeader("Accept", "application/json")
                addParams("code", code)
                addParams("version", version)
                addParams("equipment", device)
                addParams("agent_popularize_id", "0")
                addParams("agent_id", "0")
            }.build()
        val result = LoginResult()
        callback.invoke(result)
        request.execute(result)
    }

    /**
     * Posts the account as "mobile" with the password; only a 20000 reply carrying a token
     * completes the login.
     */
    fun loginAccount(account: String, password: String, callback: OnUserLoginResultListener.() -> Unit) {
        val request = OkHttpUtils.post()
            .url(Constant.URLs.accountLogin)
            .run {
                addHeader("Accept", "application/json")
                addParams("mobile", account)
                addParams("password", password)
                addParams("version", version)
                addParams("equipment", device)
                addParams("agent_popularize_id", "0")
                addParams("agent_id", "0")
            }
            .build()
        val result = LoginResult()
        callback.invoke(result)
        request.execute(result)
    }

    fun loginSmsCode(account: String, randCode: String, callback: OnUserLoginResultListener.() -> Unit) {
        val request = OkHttpUtils.post()
            .url(Constant.URLs.smsLogin)
            .run {
                addHeader("Accept", "application/json")
                addParams("mobile", account)
                addParams("code", randCode)
                addParams("version", version)
                addParams("equipment", device)
                addParams("agent_popularize_id", "0")
                addParams("agent_id", "0")
            }
            .build()
        val result = LoginResult()
        callback.invoke(result)
        request.execute(result)
    }

    /**
     * Sends only the mobile number; a 20000 reply without a token reaches the plain success
     * handler, and any other code reaches the failure handler.
     */
    fun sendRandCode(mobile: String, callback: OnRequestStateListener.() -> Unit) {
        val result = LoginResult()
        callback.invoke(result)

        OkHttpUtils.post()
            .url(Constant.URLs.smsRandCode)
            .run {
                addHeader("Accept", "application/json")
                addParams("mobile", mobile)
            }
            .build()
            .execute(result)
    }

    /**
     * Sends the password twice, as password and password_confirmation, and no version or device
     * fields, unlike the login requests.
     */
    fun registerAccount(account: String, code: String, password: String, callback: OnRequestStateListener.() -> Unit) {
        val result = LoginResult()
        callback.invoke(result)

        OkHttpUtils.post()
            .url(Constant.URLs.accountRegister)
            .run {
                addHeader("Accept", "application/json")
                addParams("mobile", account)
                addParams("code", code)
                addParams("password", password)
                addParams("password_confirmation", password)
                addParams("agent_popularize_id", "0")
                addParams("agent_id", "0")
            }
            .build()
            .execute(result)
    }

    /**
     * Same shape as registerAccount but without the agent fields; a tokenless 20000 reply reports
     * success through the plain success handler.
     */
    fun forgetPassword(mobile: String, code: String, password: String, callback: OnRequestStateListener.() -> Unit) {
        val result = LoginResult()
        callback.invoke(result)

        OkHttpUtils.post()
            .url(Constant.URLs.forgotPassword)
            .run {
                addHeader("Accept", "application/json")
                addParams("mobile", mobile)
                addParams("code", code)
                addParams("password", password)
                addParams("password_confirmation", password)
            }
            .build()
            .execute(result)
    }
}
