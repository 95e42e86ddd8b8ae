/*
 * A key stored as a float makes getInteger throw ClassCastException, so the float is read instead.
 * A missing key yields the caller's default.
 */
package com.linkedin.liblitr.utils

import android.media.MediaFormat

/** Reads numeric values that a MediaFormat may hold as an int or as a float. */
object MediaFormatUtils {
    fun getFrameRate(format: MediaFormat, defaultValue: Number): Number =
        getNumber(format, MediaFormat.KEY_FRAME_RATE) ?: defaultValue

    fun getIFrameInterval(format: MediaFormat, defaultValue: Number): Number =
        getNumber(format, MediaFormat.KEY_I_FRAME_INTERVAL) ?: defaultValue

    private fun getNumber(format: MediaFormat, key: String): Number? {
        // Checked first, since getInteger on a missing key fails rather than returning a default.
        if (!format.containsKey(key)) return null
        return try {
            format.getInteger(key)
        } catch (e: ClassCastException) {
            format.getFloat(key)
        }
    }
}
