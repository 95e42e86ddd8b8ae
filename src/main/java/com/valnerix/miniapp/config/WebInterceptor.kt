/*
 * Bundles replacement and target strings with three flags, and is serializable as a whole.
 */
package com.valnerix.miniapp.config

import java.io.Serializable

data class WebInterceptor(
    val replacement: String,
    val target: String,
    val authHeader: Boolean,
    val authUrl: Boolean,
    val newPage: Boolean,
): Serializable
