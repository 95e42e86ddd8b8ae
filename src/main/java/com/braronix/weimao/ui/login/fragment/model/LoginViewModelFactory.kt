/*
 * Lets ViewModelProvider construct LoginViewModel, whose constructor takes a repository and so is
 * beyond the default factory's no-argument construction.
 */
package com.braronix.weimao.ui.login.fragment.model

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.braronix.weimao.ui.login.LoginManager
import com.braronix.weimao.ui.login.fragment.data.LoginDataSource
import com.braronix.weimao.ui.login.fragment.data.LoginRepository

/**
 * Builds LoginViewModel on the LoginRepository -> LoginDataSource -> LoginManager chain.
 */
class LoginViewModelFactory : ViewModelProvider.Factory {

    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // isAssignableFrom also accepts a request for a supertype, such as ViewModel itself.
        if (modelClass.isAssignableFrom(LoginViewModel::class.java)) {
            return LoginViewModel(LoginRepository(LoginDataSource(LoginManager()))) as T
        }
        throw IllegalArgumentException("Unknown ViewModel class")
    }
}
