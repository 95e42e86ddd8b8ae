/*
 * Forwards requests to LoginDataSource and keeps the last successfully logged-in user in memory.
 * Only the two login methods look at the result. On Result.Success they store the user before
 * passing the same result on, so isLoggedIn is already true when the caller's callback runs. The
 * SMS-code, register and password-reset calls pass the caller's callback straight through and
 * leave the cache untouched.
 */
package com.braronix.weimao.ui.login.fragment.data

import com.braronix.weimao.ui.login.model.LoggedInUser

/**
 * Class that requests authentication through the data source and
 * maintains an in-memory cache of the logged-in user.
 */

class LoginRepository(val dataSource: LoginDataSource) {

    // in-memory cache of the loggedInUser object
    var user: LoggedInUser? = null
        private set

    val isLoggedIn: Boolean
        get() = user != null

    fun logout() {
        // The cache is cleared here because the data source's logout does nothing.
        user = null
        dataSource.logout()
    }

    fun loginAccount(
        username: String, password: String,
        callback: (Result<LoggedInUser>) -> Unit
    ) {
        dataSource.loginAccount(username, password) { result ->
            if (result is Result.Success) {
                // A failed login does not clear a user cached by an earlier success.
                setLoggedInUser(result.data)
            }
            callback.invoke(result)
        }
    }

    fun loginSms(mobile: String, code: String, callback: (Result<LoggedInUser>) -> Unit) {
        dataSource.loginSms(mobile, code) { result ->
            if (result is Result.Success) {
                setLoggedInUser(result.data)
            }
            callback.invoke(result)
        }
    }

    fun sendSmsCode(mobile: String, callback: (Result<String>) -> Unit) {
        dataSource.sendSmsCode(mobile, callback)
    }

    fun registerAccount(
        mobile: String,
        code: String,
        password: String,
        callback: (Result<String>) -> Unit
    ) {
        dataSource.registerAccount(mobile, code, password, callback)
    }

    fun forgetPassword(
        mobile: String,
        code: String,
        password: String,
        callback: (Result<String>) -> Unit
    ) {
        dataSource.forgetPassword(mobile, code, password, callback)
    }

    private fun setLoggedInUser(loggedInUser: LoggedInUser) {
        this.user = loggedInUser
    }
}
