/*
 * Signs a user in with a phone number and an SMS code. The code button goes through sendSmsCode to
 * LoginViewModel.sendSmsCode with a one-shot callback. The login button goes through attemptLogin
 * to loginSms, whose outcome arrives later on the LiveData observed in onViewCreated. A successful
 * login hands the token and the app from newInstance to SyncTokenActivity. The register button
 * opens RegisterActivity with the typed number and, on RESULT_OK, writes the returned account into
 * the phone field.
 */
package com.braronix.weimao.ui.login.fragment

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.valnerix.miniapp.db.DBMiniApp
import com.braronix.weimao.R
import com.braronix.weimao.component.toastError
import com.braronix.weimao.component.toastSuccess
import com.braronix.weimao.databinding.FragmentPhoneCodeBinding
import com.braronix.weimao.ui.login.RegisterActivity
import com.braronix.weimao.ui.login.SyncTokenActivity
import com.braronix.weimao.ui.login.fragment.data.Result
import com.braronix.weimao.ui.login.fragment.model.LoginViewModel
import com.braronix.weimao.ui.login.fragment.model.LoginViewModelFactory

/**
 * 验证码登录界面
 */
class PhoneCodeFragment : Fragment() {

    private var _binding: FragmentPhoneCodeBinding? = null
    /**
     * Valid only between onCreateView and onDestroyView, and reading it outside that window
     * throws; that is why the late SMS reply goes through _binding instead.
     */
    private val binding get() = _binding!!

    private lateinit var loginViewModel: LoginViewModel

    /**
     * Asked on every login attempt. When it is unset or returns false the attempt is refused, so
     * the host must set it before login can work.
     */
    private var mAgreementStateCallback: (() -> Boolean)? = null

    /**
     * Null when the fragment was not made through newInstance or was given a null app; it is
     * passed as it is to SyncTokenActivity.
     */
    private val mApp: DBMiniApp? by lazy { arguments?.getParcelable("app") }

    fun setAgreementStateCallback(callback: () -> Boolean) {
        this.mAgreementStateCallback = callback
    }

    companion object {
        /**
         * Kept in the arguments so the app is still there when the system recreates the fragment.
         */
        fun newInstance(app: DBMiniApp?): PhoneCodeFragment {
            val bundle = Bundle()
            bundle.putParcelable("app", app)
            val fragment = PhoneCodeFragment()
            fragment.arguments = bundle
            return fragment
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentPhoneCodeBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Scoped to this fragment, so a login in flight and its LiveData survive a configuration
        // change.
        loginViewModel = ViewModelProvider(this, LoginViewModelFactory())[LoginViewModel::class.java]

        // Either emission ends a login attempt, so the inputs are usable again.
        loginViewModel.loginFormState.observe(viewLifecycleOwner) { enableInputs() }
        // Exactly one of error and success is set, so one toast is shown. If the fragment has lost
        // its context, the success path stops before syncing.
        loginViewModel.loginResult.observe(viewLifecycleOwner) { result ->
            enableInputs()
            binding.loading.visibility = View.GONE
            result.error?.let { toastError(it) }
            result.success?.let {
                val context = context?.applicationContext ?: return@observe
                Toast.makeText(context, "登录成功！", Toast.LENGTH_LONG).show()
                SyncTokenActivity.syncToken(requireContext(), it.token, mApp)
            }
        }

        binding.smsCode.setOnClickListener { sendSmsCode() }
        binding.login.setOnClickListener { attemptLogin() }

        val registerLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                toastSuccess("账号注册成功，您现在可以登录了！")
                // A null account extra leaves the phone field empty.
                binding.username.setText(result.data?.getStringExtra("account"))
            }
        }
        binding.register.setOnClickListener {
            registerLauncher.launch(Intent(requireContext(), RegisterActivity::class.java)
                .putExtra("phone", binding.username.text.toString()))
        }
    }

    private fun sendSmsCode() {
        val phone = binding.username.text.toString()
        // Checked here because LoginViewModel.sendSmsCode passes the number on without validating
        // it.
        if (!loginViewModel.isUserNameValid(phone)) {
            toastError("手机号码错误！")
            return
        }
        // Disabled until the reply, so one tap sends one code.
        binding.smsCode.isEnabled = false
        loginViewModel.sendSmsCode(phone) { result ->
            _binding?.smsCode?.isEnabled = true
            when (result) {
                is Result.Success -> toastSuccess("验证码已发送")
                is Result.Error -> toastError("验证码发送失败：${result.msg}")
            }
        }
    }

    private fun attemptLogin() {
        // A missing callback counts as not agreed.
        if (mAgreementStateCallback?.invoke() != true) {
            toastError(getString(R.string.custom_toast))
            return
        }
        val phone = binding.username.text.toString()
        val code = binding.verifyCode.text.toString()
        if (!loginViewModel.isUserNameValid(phone)) {
            toastError("手机号码错误！")
            return
        }
        if (code.isBlank()) {
            toastError("请输入验证码！")
            return
        }
        // The inputs stay disabled until loginFormState or loginResult fires. The number already
        // passed the view model's own check above, so loginResult is what ends this attempt.
        binding.loading.visibility = View.VISIBLE
        binding.username.isEnabled = false
        binding.verifyCode.isEnabled = false
        loginViewModel.loginSms(phone, code)
    }

    private fun enableInputs() {
        binding.username.isEnabled = true
        binding.verifyCode.isEnabled = true
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }
}
