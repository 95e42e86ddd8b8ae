package com.braronix.weimao.ui.login

import com.braronix.weimao.R
import com.braronix.weimao.ui.login.fragment.data.Result

/**
 * 找回密码: the register form, sending a password reset instead.
 */
class ForgetPasswordActivity : RegisterActivity() {

    override val layoutId = R.layout.activity_forget_password

    override fun submit(phone: String, code: String, password: String, callback: (Result<String>) -> Unit) =
        viewModel.forgetPassword(phone, code, password, callback)
}
