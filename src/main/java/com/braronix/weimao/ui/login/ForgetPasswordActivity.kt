/*
 * Reuses RegisterActivity's layout, checks and flow, and changes only the title, the password hint
 * and the button text, sending the form to forgetPassword.
 */
package com.braronix.weimao.ui.login

import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.braronix.weimao.R
import com.braronix.weimao.ui.login.fragment.data.Result

/**
 * 找回密码: the register form, sending a password reset instead.
 */
class ForgetPasswordActivity : RegisterActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        // super.onCreate sets the content view first, so the views found here exist.
        super.onCreate(savedInstanceState)
        findViewById<TextView>(R.id.tv_title).text = "找回密码"
        findViewById<EditText>(R.id.et_password).hint = "请输入新密码（至少6位）"
        findViewById<Button>(R.id.btn_submit).text = "重置密码"
    }

    /**
     * Overrides the hook that RegisterActivity's submit button calls, passing the same callback
     * through.
     */
    override fun submit(phone: String, code: String, password: String, callback: (Result<String>) -> Unit) =
        viewModel.forgetPassword(phone, code, password, callback)
}
