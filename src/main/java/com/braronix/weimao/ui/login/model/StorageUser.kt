package com.braronix.weimao.ui.login.model

import java.io.Serializable

/**
 * The last account that logged in with a password, kept by Configure.cachedUser to prefill the form.
 */
data class StorageUser(val username: String, val password: String) : Serializable
