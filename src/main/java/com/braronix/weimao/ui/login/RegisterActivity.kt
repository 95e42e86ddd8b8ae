/*
 * Reads phone, code and password from activity_register, sends SMS codes through the view model,
 * and posts the form through submit, which subclasses may replace. Each button is disabled while
 * its request runs and enabled again in the callback, whatever the result. On success the activity
 * finishes with the account and password as its result; errors show as toasts and the form stays.
 */
package com.braronix.weimao.ui.login

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import com.braronix.weimao.R
import com.braronix.weimao.component.toastError
import com.braronix.weimao.component.toastSuccess
import com.braronix.weimao.ui.login.fragment.data.Result
import com.braronix.weimao.ui.login.fragment.model.LoginViewModel
import com.braronix.weimao.ui.login.fragment.model.LoginViewModelFactory

/**
 * 注册账号: phone (prefilled from the "phone" extra), SMS code and password. Success returns
 * RESULT_OK with "account" and "password" for the login form.
 */
open class RegisterActivity : AppCompatActivity() {

    /**
     * Created on first access from the factory; ViewModelProvider hands back the same
     * LoginViewModel for this activity across configuration changes.
     */
    protected val viewModel: LoginViewModel by lazy {
        ViewModelProvider(this, LoginViewModelFactory())[LoginViewModel::class.java]
    }

    /**
     * Default target of the submit button; ForgetPasswordActivity overrides it to send a reset
     * instead.
     */
    protected open fun submit(phone: String, code: String, password: String, callback: (Result<String>) -> Unit) =
        viewModel.registerAccount(phone, code, password, callback)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_register)
        val phoneEdit = findViewById<EditText>(R.id.et_phone)
        val codeEdit = findViewById<EditText>(R.id.et_code)
        val passwordEdit = findViewById<EditText>(R.id.et_password)
        val sendCode = findViewById<TextView>(R.id.tv_send_code)
        val submit = findViewById<Button>(R.id.btn_submit)
        // A missing extra leaves the field empty.
        phoneEdit.setText(intent.getStringExtra("phone"))

        sendCode.setOnClickListener {
            val phone = phoneEdit.text.toString()
            // The lambda returns toastError's result, which ends the click there.
            if (!viewModel.isUserNameValid(phone)) return@setOnClickListener toastError("手机号码错误！")
            // Disabled until the callback, so a second tap cannot request another code meanwhile.
            sendCode.isEnabled = false
            viewModel.sendSmsCode(phone) { result ->
                sendCode.isEnabled = true
                when (result) {
                    is Result.Success -> toastSuccess("验证码已发送")
                    is Result.Error -> toastError("验证码发送失败：${result.msg}")
                }
            }
        }

        submit.setOnClickListener {
            val phone = phoneEdit.text.toString()
            val code = codeEdit.text.toString()
            val password = passwordEdit.text.toString()
            // The first failing check wins, e.g. a valid phone, a blank code and password 123 show
            // only the code message; a password of six or more characters passes.
            when {
                !viewModel.isUserNameValid(phone) -> return@setOnClickListener toastError("手机号码错误！")
                code.isBlank() -> return@setOnClickListener toastError("请输入验证码！")
                password.length < 6 -> return@setOnClickListener toastError("密码长度错误！")
            }
            submit.isEnabled = false
            // The callback re-enables the button on both success and error.
            submit(phone, code, password) { result ->
                submit.isEnabled = true
                when (result) {
                    is Result.Success -> {
                        // Finishes only on success; on error the form stays open for another try.
                        setResult(RESULT_OK, Intent().putExtra("account", phone).putExtra("password", password))
                        finish()
                    }
                    is Result.Error -> toastError(result.msg ?: "")
                }
            }
        }
    }
}
