/*
 * Holds optional background and tint colors, both null by default.
 */
package com.valnerix.miniapp.config

data class ToolbarStyle (
    val backgroundColor: Int? = null,
    val tintColor: Int? = null
)
