/*
 * Wraps the outcome of a location lookup as either a typed location or an error message.
 */
package com.braronix.weimao.component

sealed class LocationResult<out T : PackLocation> {
    data class Success<out T : PackLocation>(val location: T) : LocationResult<T>()
    data class Error(val error: String?) : LocationResult<Nothing>()
}
