/*
 * Turns the callback-style LoginManager calls for password login, SMS login, SMS code sending,
 * registration and password reset into one Result callback each. Each method passes its arguments
 * on unchanged, wraps the success value in Result.Success and the failure message in Result.Error.
 */
package com.braronix.weimao.ui.login.fragment.data

import com.braronix.weimao.ui.login.LoginManager
import com.braronix.weimao.ui.login.model.LoggedInUser

class LoginDataSource(private val mLoginManager: LoginManager) {

    fun loginAccount(
        username: String,
        password: String,
        callback: (Result<LoggedInUser>) -> Unit
    ) {
        // handle login
        mLoginManager.loginAccount(username, password) {
            success {
                callback(Result.Success(it))
            }
            failed {
                // Every failure in this class uses the fixed code -1, so callers can tell failures
                // apart only by the message.
                callback(Result.Error(-1, it))
            }
        }
    }

    fun loginSms(
        mobile: String,
        code: String,
        callback: (Result<LoggedInUser>) -> Unit
    ) {
        mLoginManager.loginSmsCode(mobile, code) {
            success {
                callback(Result.Success(it))
            }
            failed {
                callback(Result.Error(-1, it))
            }
        }
    }

    fun sendSmsCode(mobile: String, callback: (Result<String>) -> Unit) {
        mLoginManager.sendRandCode(mobile) {
            success {
                // The manager's success value is dropped, and the result is always an empty string
                // that only signals the code was sent.
                callback(Result.Success(""))
            }
            failed {
                // Only this failure path turns a null message into an empty string.
                callback(Result.Error(-1, it ?: ""))
            }
        }
    }

    fun registerAccount(
        mobile: String, code: String, password: String,
        callback: (Result<String>) -> Unit
    ) {
        mLoginManager.registerAccount(mobile, code, password) {
            success {
                callback(Result.Success(""))
            }
            failed {
                callback(Result.Error(-1, it))
            }
        }
    }

    fun forgetPassword(
        mobile: String, code: String, password: String,
        callback: (Result<String>) -> Unit
    ) {
        mLoginManager.forgetPassword(mobile, code, password) {
            success {
                callback(Result.Success(""))
            }
            failed {
                callback(Result.Error(-1, it))
            }
        }
    }

    /**
     * Does nothing; LoginRepository.logout clears its cached user before calling this.
     */
    fun logout() {
    }
}
