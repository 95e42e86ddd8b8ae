/*
 * rawString is private but, as a constructor property, still counts in equals, hashCode and
 * toString.
 */
package com.braronix.weimao.ui.login.model

/**
 * The signed-in user: the token from a login reply and that reply's whole raw text. Stored as JSON
 * by Configure.user.
 */
data class LoggedInUser(val token: String, private val rawString: String) {
    fun getRawString() = rawString
}
