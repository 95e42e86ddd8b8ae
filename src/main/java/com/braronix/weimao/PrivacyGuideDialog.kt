/*
 * Shows a consent dialog that cannot be cancelled. Its body text has two tappable agreement links.
 * Agreeing dismisses the dialog and reports true to the callback registered through
 * setOnPrivacyCallback, while declining ends the whole process. onStart sizes and locks the
 * window, onCreateView inflates the binding, and onViewCreated wires both buttons and builds the
 * linked text. The callback must be set before the agree button is tapped, or agreeing only closes
 * the dialog.
 */
package com.braronix.weimao

import android.graphics.Color
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment

import com.valnerix.miniapp.utils.Extension.safeClick
import com.braronix.weimao.databinding.DialogPrivacyGuideBinding

import kotlin.system.exitProcess

class PrivacyGuideDialog : DialogFragment() {
    /**
     * Only ever invoked with true; if it stays null, an agree tap just dismisses the dialog.
     */
    private var mCallback : ((Boolean) -> Unit)? = null

    private var _binding : DialogPrivacyGuideBinding ?= null
    /**
     * Valid only after onCreateView assigns _binding; reading it earlier throws a
     * NullPointerException.
     */
    private val binding get() = _binding!!
    fun setOnPrivacyCallback(callback : (Boolean) -> Unit) {
        this.mCallback = callback
    }

    override fun onStart() {
        super.onStart()

        val dlg = dialog
        val window = dlg?.window
        // Width is 95% of the screen width, for example 1080 px gives 1026 px, while the height
        // wraps the content.
        val width = (resources.displayMetrics.widthPixels * 0.95f).toInt()
        window?.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT)
        window?.setGravity(Gravity.CENTER)
        window?.setWindowAnimations(R.style.AutoDialogStyle_Fade)
        // Both flags are off, so back presses and outside taps cannot close the dialog, leaving
        // the two buttons as the only exits.
        dlg?.setCanceledOnTouchOutside(false)
        dlg?.setCancelable(false)
    }


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflate the layout for this fragment
        _binding = DialogPrivacyGuideBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding.agreeButton.setOnClickListener {
            it.safeClick()
            // The callback runs after the dismissal has been requested.
            dismiss()
            mCallback?.invoke(true)
        }

        binding.cancel.setOnClickListener {
            it.safeClick()
            // Declining terminates the whole process with status 0, so the app never keeps running
            // without consent.
            exitProcess(0)
        }

        val content = "欢迎您使用微猫APP，我们将按法律法规要求，采取严格的安全保护措施，保护您的个人隐私信息。在此，我们郑重的提醒您：\n" +
                "1.在您使用我方提供的服务时，建议您详细阅读"

        // Text is assembled in order: the intro, the user agreement link, a joining character, the
        // privacy link, then the numbered clauses.
        val builder = SpannableStringBuilder(content)


        val userAgreementStr = SpannableString("《用户协议》")
        // The span covers the whole bracketed title from 0 to its length, and EXCLUSIVE_EXCLUSIVE
        // stops it from spreading over text appended right after.
        userAgreementStr.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                widget.safeClick()
                // requireContext throws if the fragment is no longer attached when the link is
                // tapped.
                AgreementActivity.startServer(requireContext())
            }

            override fun updateDrawState(ds: TextPaint) {
                // After the default link styling is applied, it is overridden with a fixed colour,
                // no underline and a background colour taken from resources.
                super.updateDrawState(ds)
                ds.color = Color.parseColor("#007AFF")
                ds.isUnderlineText = false
                ds.bgColor = ContextCompat.getColor(requireContext(), R.color.background_color_2)
            }
        }, 0, userAgreementStr.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        builder.append(userAgreementStr)
        builder.append("和")

        //隐私政策
        val privacyStr = SpannableString("《隐私政策》")
        // Styled the same as the user agreement link; only the launched screen differs, via
        // startPrivacy.
        privacyStr.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                widget.safeClick()
                AgreementActivity.startPrivacy(requireContext())
            }

            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.color = Color.parseColor("#007AFF")
                ds.isUnderlineText = false
                ds.bgColor = ContextCompat.getColor(requireContext(), R.color.background_color_2)
            }
        }, 0, privacyStr.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        builder.append(privacyStr)
        builder.append("，详细了解我方收集、存储、使用、披露和保护您的个人信息的举措，进而帮助您更好地保护您的个人信息。\n2.我们仅会根据您使用我们产品与服务的具体功能需要，收集必要的用户信息，您的系统权限（包括相机，相册，麦克风，位置、电话等）仅在您的授权同意后，在您授权的范围内进行访问，同时您在使用过程中（包括退出后）可能会产生数据流量，流量费由网络运营商收取，具体收费标准请咨询当地网络运营商。\n" +
                "3.在使用我方各项产品或服务前，请您务必仔细阅读并透彻理解该政策，如果您不同意本政策的任何内容，您应当立即停止使用我方平台服务。当您使用我方提供的任一服务时，即表示您已同意我们按照本政策来合法收集，使用和保护您的个人信息。\n" +
                "4.您可以在登录时或者点击【我的-关于我们-隐私协议】路径来阅读《隐私协议》。如对本政策内容有任何疑问、意见或建议，您可以及时通过拨打客服热线400-000-0000与我们取得联系。")

        // The builder keeps both spans, so the links stay styled once set as the text.
        binding.content.text = builder
        // Makes the agreement links clickable
        binding.content.movementMethod = LinkMovementMethod.getInstance()
    }
}
