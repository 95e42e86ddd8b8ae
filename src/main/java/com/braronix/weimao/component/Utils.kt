package com.braronix.weimao.component

import kotlin.jvm.JvmStatic

object Utils {
    @JvmStatic
    fun isPhoneNumber(mobiles: String?): Boolean = when (mobiles) {
        null -> false
        else -> Regex("[1][3456789]\\d{9}").matches(mobiles)
    }

    @JvmStatic
    fun isUrl(text: CharSequence?): Boolean =
        text?.startsWith("http://") == true || text?.startsWith("https://") == true
}
