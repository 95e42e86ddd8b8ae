/*
 * Error extends Result<Nothing>, so one Error fits every Result<T>, and a when over the two cases
 * needs no else.
 */
package com.braronix.weimao.ui.login.fragment.data

/**
 * Outcome of a login request: its data, or a failure code with the server's message.
 */
sealed class Result<out T : Any> {
    data class Success<out T : Any>(val data: T) : Result<T>()
    data class Error(val code: Int, val msg: String?) : Result<Nothing>()
}
