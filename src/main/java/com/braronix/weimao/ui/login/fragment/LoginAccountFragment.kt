/*
 * Runs the phone-and-password login screen. When the view is created it fills the fields from
 * Configure.cachedUser and wires up the login, register, reset-password and show-password
 * controls. attemptLogin checks the agreement callback, the phone number and the password length,
 * then starts loginViewModel.loginAccount and locks both fields. The loginResult observer unlocks
 * the fields, hides the progress bar, and either shows the error or calls
 * SyncTokenActivity.syncToken with the token and the app taken from the arguments. The register
 * and reset activities return their account and password through result launchers, which fill the
 * fields in.
 */
package com.braronix.weimao.ui.login.fragment

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.TextWatcher
import android.text.method.HideReturnsTransformationMethod
import android.text.method.LinkMovementMethod
import android.text.method.PasswordTransformationMethod
import android.text.style.ClickableSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.Toast

import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.AppCompatEditText
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider

import com.valnerix.miniapp.db.DBMiniApp
import com.braronix.weimao.R
import com.braronix.weimao.component.Configure
import com.braronix.weimao.component.IBaseUIInterface
import com.braronix.weimao.component.toastError
import com.braronix.weimao.component.toastSuccess
import com.braronix.weimao.databinding.FragmentLoginAccountBinding
import com.braronix.weimao.ui.login.ForgetPasswordActivity
import com.braronix.weimao.ui.login.RegisterActivity
import com.braronix.weimao.ui.login.SyncTokenActivity
import com.braronix.weimao.ui.login.fragment.model.LoginViewModel
import com.braronix.weimao.ui.login.fragment.model.LoginViewModelFactory
import com.braronix.weimao.ui.login.model.LoggedInUser

/**
 * 账号登录界面
 *
 */
class LoginAccountFragment : Fragment(), IBaseUIInterface {

    /**
     * Non-null only between onCreateView and onDestroyView.
     */
    private var _binding: FragmentLoginAccountBinding? = null

    /**
     * Throws if read outside that window, for example from a callback that fires after the view is
     * destroyed.
     */
    private val binding get() = _binding!!

    /**
     * Assigned in onViewCreated; the observers and attemptLogin depend on it being set first.
     */
    private lateinit var loginViewModel: LoginViewModel

    /**
     * 协议状态回调
     */
    private var mAgreementStateCallback: (() -> Boolean)? = null

    /**
     * Reads the "app" entry that newInstance stores, once on first access in updateUiWithUser; it
     * is null when there are no arguments or a null app was passed.
     */
    private val mApp: DBMiniApp? by lazy { arguments?.getParcelable("app")  }

    /**
     * The host must call this before the user tries to log in; if it never does, attemptLogin
     * rejects every attempt.
     */
    fun setAgreementStateCallback(callback: () -> Boolean) {
        this.mAgreementStateCallback = callback
    }

    companion object {
        /**
         * Carries the app through the arguments bundle so it is still there when the framework
         * recreates the fragment.
         */
        fun newInstance(app: DBMiniApp?): LoginAccountFragment {
            val bundle = Bundle()
            bundle.putParcelable("app", app)
            val fragment = LoginAccountFragment()
            fragment.arguments = bundle
            return fragment
        }
    }

    /**
     * requireView throws if the view has not been created yet.
     */
    override fun getSnackView(pinView: View?): View {
        return requireView()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned root itself.
        _binding = FragmentLoginAccountBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The view model is scoped to this fragment, so a login in progress is not lost when only
        // the view is recreated.
        loginViewModel = ViewModelProvider(
            this, LoginViewModelFactory()
        )[LoginViewModel::class.java]

        val usernameEditText = binding.username
        val passwordEditText = binding.password
        val loginButton = binding.login
        val loading = binding.loading
        val showPasswordImageView = binding.showPassword

        Configure.cachedUser?.let { user ->
            usernameEditText.setText(user.username)
            passwordEditText.setText(user.password)
        }

        // Only unlocks the fields; the form state itself is not read.
        loginViewModel.loginFormState.observe(viewLifecycleOwner, Observer {
            usernameEditText.isEnabled = true
            passwordEditText.isEnabled = true

        })

        // The fields are unlocked before the null check, so they unlock even for a null result.
        loginViewModel.loginResult.observe(viewLifecycleOwner, Observer {
            usernameEditText.isEnabled = true
            passwordEditText.isEnabled = true

            // On a null result the progress bar stays visible.
            val loginResult = it ?: return@Observer

            loading.visibility = View.GONE
            // Error and success are checked separately, so if both are set, both branches run.
            loginResult.error?.let {
                showLoginFailed(it)
            }
            loginResult.success?.let {
                updateUiWithUser(it)
            }
        })

        // Setting the text from code also fires this watcher.
        usernameEditText.addTextChangedListener(object: TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // 清空账号时同时清空密码
                if (s.isNullOrBlank()) {
                    passwordEditText.setText("")
                }
            }

            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }
        })

        // Returning false lets the IME go on with its default handling; actions other than DONE
        // are ignored.
        passwordEditText.setOnEditorActionListener { _, actionId, _ ->
            when (actionId) {
                EditorInfo.IME_ACTION_DONE ->
                    // 密码输完后点击回车
                    attemptLogin(
                        usernameEditText, passwordEditText, loading
                    )
            }

            false
        }

        loginButton.setOnClickListener {
            // 登录按钮点击
            attemptLogin(
                usernameEditText, passwordEditText, loading
            )
        }

        // The result sets the username before the password, so if the returned account is blank,
        // the watcher clears the password first and the returned password still ends up in the
        // field.
        val registerLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result: ActivityResult ->
            if (result.resultCode == Activity.RESULT_OK) {
                toastSuccess("账号注册成功，您现在可以登录了！")
                binding.username.setText(
                    result.data?.getStringExtra("account")
                )
                binding.password.setText(
                    result.data?.getStringExtra("password")
                )
            }
        }

        // Works the same way as the register launcher, with a different message.
        val forgetLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result: ActivityResult ->
            if (result.resultCode == Activity.RESULT_OK) {
                toastSuccess("账号密码重置成功，请您继续登录！")
                binding.username.setText(
                    result.data?.getStringExtra("account")
                )
                binding.password.setText(
                    result.data?.getStringExtra("password")
                )
            }
        }

        // The clickable span covers the whole link text, from 0 to span.length.
        val span = SpannableString("立即注册")
        span.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                Intent(requireContext(), RegisterActivity::class.java).apply {
                    putExtra("phone", usernameEditText.text.toString())  // 携带手机号
                    registerLauncher.launch(this)
                }
            }

            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.color = Color.parseColor("#007AFF")
                ds.isUnderlineText = false
                // Paints the span background with the screen background colour so no highlight
                // shows while it is pressed.
                ds.bgColor = ContextCompat.getColor(requireContext(), R.color.background_color)   // 消除点击状态
            }
        }, 0, span.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

        val registerText = SpannableStringBuilder("没有账号？").apply {
            append(span)
        }

        // Without LinkMovementMethod the ClickableSpan would never get the tap.
        binding.register.movementMethod = LinkMovementMethod.getInstance()
        binding.register.text = registerText

        // Passes whatever is typed in the username field under "phone", even if it is empty.
        binding.forgetPassword.setOnClickListener {
            Intent(requireContext(), ForgetPasswordActivity::class.java).apply {
                putExtra("phone", usernameEditText.text.toString())  // 携带手机号
                forgetLauncher.launch(this)
            }
        }

        // When isPasswordShown is true the password is shown as plain text; it starts false, matching
        // the masked default.
        var isPasswordShown = false

        // Each tap flips the state and changes both the icon and the way the password is drawn.
        showPasswordImageView.setOnClickListener {
            isPasswordShown = !isPasswordShown

            if (isPasswordShown) {
                showPasswordImageView.setImageResource(R.drawable.icon_open)
                passwordEditText.transformationMethod = HideReturnsTransformationMethod.getInstance()
            } else {
                showPasswordImageView.setImageResource(R.drawable.icon_close)
                passwordEditText.transformationMethod = PasswordTransformationMethod.getInstance()
            }

            // Moves the cursor back to the end after the change; for example, with 8 characters it
            // goes to 8, and with null text to 0.
            passwordEditText.setSelection(passwordEditText.text?.length ?: 0)
        }
    }

    /**
     * Checks run in order (agreement, phone number, password length), and the first one that fails
     * shows its message and stops the attempt.
     */
    private fun attemptLogin(
        usernameEditText: AppCompatEditText, passwordEditText: EditText, loading: ProgressBar
    ) {
        // A missing callback gives null, which is not true, so it counts as not accepted.
        if (mAgreementStateCallback?.invoke() != true) {
            toastError(getString(R.string.custom_toast))
            return
        }

        val username = usernameEditText.text.toString()
        val password = passwordEditText.text.toString()

        if (!loginViewModel.isUserNameValid(username)) {
            toastError("手机号码错误！")
            return
        }

        // Length is counted in chars: "12345" is rejected and "123456" passes.
        if (password.length < 6) {
            toastError("密码长度错误！")
            return
        }

        // The fields stay disabled until the loginResult or loginFormState observer turns them
        // back on.
        loading.visibility = View.VISIBLE
        loginViewModel.loginAccount(username, password)

        usernameEditText.isEnabled = false
        passwordEditText.isEnabled = false
    }

    private fun updateUiWithUser(model: LoggedInUser) {
        // Returns without doing anything if the fragment is no longer attached.
        val context = context?.applicationContext ?: return

        Toast.makeText(context, "登录成功！", Toast.LENGTH_LONG).show()

        // Passes mApp, which may be null.
        SyncTokenActivity.syncToken(requireContext(), model.token, mApp)
    }

    private fun showLoginFailed(errorString: String) {
        // If detached, no error toast is shown.
        context?.applicationContext ?: return
        toastError(errorString)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops the binding so the fragment does not hold on to the views after its view is
        // destroyed.
        _binding = null
    }
}
