/*
 * Holds app-wide constants (an app ID, a preference key, agreement page addresses and backend
 * endpoints) and a helper that turns a checkbox label into a sentence with two tappable agreement
 * titles. The agreement addresses are fixed, while the endpoint strings in URLs are built from a
 * host that depends on debug mode.
 */
package com.braronix.weimao.component

import android.content.Context
import android.graphics.Color
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.widget.CheckBox
import androidx.core.content.ContextCompat
import com.valnerix.miniapp.MiniApp
import com.braronix.weimao.AgreementActivity
import com.braronix.weimao.R

object Constant {
    const val WX_APP_ID="YOUR_WX_APP_ID"
    object SPKEY{
        const val FIRST_OPEN="first_open"
    }

    /**
     * 协议链接
     */
    const val AGREEMENT_SERVICE = "https://api-c.service.example/xy/yhxy.html"
    const val AGREEMENT_VIP = "https://api-c.service.example/xy/vipfwxy.html"
    const val AGREEMENT_PRIVACY = "https://api-c.service.example/xy/ysxy.html"
    const val AGREEMENT_SUBSCRIBE = "https://api-c.service.example/xy/zdxf.html"
    /**
     * 协议初始化
     */
    fun assembleAgreement(context: Context, agreementCheckbox: CheckBox) {
        val ssb = SpannableStringBuilder("我已阅读并同意")
        val ssbServer = SpannableString("《微猫服务协议》")
        // The span covers the whole title, from 0 to its length. SPAN_EXCLUSIVE_EXCLUSIVE keeps
        // text later inserted at either edge from taking on the link.
        ssbServer.setSpan(object : ClickableSpan() {
            override fun onClick(view: View) {
                AgreementActivity.startServer(context)
            }

            // Runs whenever the span is drawn. super applies the base link style first, and the
            // lines below then override its color, underline and background.
            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.color = Color.parseColor("#007AFF")
                ds.isUnderlineText = false
                ds.bgColor = ContextCompat.getColor(context,R.color.background_color)
            }
        }, 0, ssbServer.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        ssb.append(ssbServer)
        val ssbPrivate = SpannableString("《微猫隐私政策》")
        // Same styling as the first title; only the page opened on tap differs.
        ssbPrivate.setSpan(object : ClickableSpan() {
            override fun onClick(view: View) {
                AgreementActivity.startPrivacy(context)
            }

            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.color = Color.parseColor("#007AFF")
                ds.isUnderlineText = false
                ds.bgColor = ContextCompat.getColor(context,R.color.background_color)
            }
        }, 0, ssbPrivate.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        ssb.append(ssbPrivate)
        agreementCheckbox.text = ssb
        agreementCheckbox.movementMethod = LinkMovementMethod.getInstance()
    }

    object URLs {
        /**
         * The getter re-evaluates on each read, but the vals below read it only once, when URLs is
         * first accessed. Changing debug mode afterwards therefore leaves them pointing at the
         * first host.
         */
        private val host: String
            get() = if (MiniApp.instance.protocol.isDebugMode) "http://beta-api-c.service.example"else "https://api-c.service.example"
        val smsRandCode = "$host/sms/send"
        val smsLogin = "$host/api/auth/sms_login"
        val oneKeyLogin = "$host/api/auth/ali_mobile_login"
        val accountLogin = "$host/api/auth/password_login"
        val accountRegister = "$host/api/auth/register"
        val forgotPassword = "$host/api/auth/reset_password"

        val wxAuth = "$host/api/auth/wx"

        //手机通讯录 导入/删除
        val createContacts = "$host/api/consumer/phone_export/create"
        val deleteContacts = "$host/api/consumer/phone_export/delete"

        /**
         * Compile-time constants on their own fixed host, so debug mode has no effect on either of
         * them.
         */
        const val CHECK_VERSION = "https://oss.service.example/client/app/publish/resource/client.json"
        const val CHECK_DEBUG_VERSION = "https://oss.service.example/client/app/debug/resource/client.json"
    }
}
