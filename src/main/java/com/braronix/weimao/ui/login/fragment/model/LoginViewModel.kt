/*
 * Validates a phone number, then runs a login through LoginRepository and publishes the outcome.
 * Logins report on loginResult after toLoginResult converts the Result. A number refused before
 * any request reports on loginFormState instead. The SMS, registration and password-reset calls
 * pass the caller's callback straight through.
 */
package com.braronix.weimao.ui.login.fragment.model

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.braronix.weimao.component.Configure
import com.braronix.weimao.component.Utils
import com.braronix.weimao.ui.login.fragment.data.LoginRepository
import com.braronix.weimao.ui.login.fragment.data.Result
import com.braronix.weimao.ui.login.model.LoggedInUser
import com.braronix.weimao.ui.login.model.StorageUser

/**
 * Exactly one of the two is set.
 */
data class LoginResult(val success: LoggedInUser? = null, val error: String? = null)

class LoginViewModel(private val loginRepository: LoginRepository) : ViewModel() {

    /** Emits when a form is refused without being sent. */
    private val _loginFormState = MutableLiveData<Unit>()
    val loginFormState: LiveData<Unit> = _loginFormState

    private val _loginResult = MutableLiveData<LoginResult>()
    /**
     * Written with postValue, so repository callbacks may post from any thread. If several posts
     * land before the main thread runs, observers see only the last one.
     */
    val loginResult: LiveData<LoginResult> = _loginResult

    fun isUserNameValid(username: String): Boolean = Utils.isPhoneNumber(username)

    fun loginAccount(username: String, password: String) {
        // An invalid number is refused before any request is made.
        if (!checkUserName(username)) return
        loginRepository.loginAccount(username, password) { result ->
            // The account that logged in is kept to prefill the form next time.
            if (result is Result.Success) Configure.cachedUser = StorageUser(username, password)
            _loginResult.postValue(result.toLoginResult())
        }
    }

    fun loginSms(mobile: String, code: String) {
        if (!checkUserName(mobile)) return
        // Unlike loginAccount, this path caches no account.
        loginRepository.loginSms(mobile, code) { _loginResult.postValue(it.toLoginResult()) }
    }

    /**
     * No number check here, unlike the two login calls.
     */
    fun sendSmsCode(mobile: String, callback: (Result<String>) -> Unit) =
        loginRepository.sendSmsCode(mobile, callback)

    fun registerAccount(mobile: String, code: String, password: String, callback: (Result<String>) -> Unit) =
        loginRepository.registerAccount(mobile, code, password, callback)

    fun forgetPassword(mobile: String, code: String, password: String, callback: (Result<String>) -> Unit) =
        loginRepository.forgetPassword(mobile, code, password, callback)

    private fun checkUserName(username: String): Boolean = isUserNameValid(username).also {
        // Uses setValue, which must run on the main thread; the fragment calls the logins from
        // click handlers, which run there.
        if (!it) _loginFormState.value = Unit
    }

    private fun Result<LoggedInUser>.toLoginResult() = when (this) {
        is Result.Success -> LoginResult(success = data)
        is Result.Error -> LoginResult(error = if (msg.isNullOrEmpty()) "登录失败" else msg)
    }
}
