/*
 * Describes a file action; withMimeType overwrites mimeType on this instance and returns it, not a
 * copy.
 */
package com.valnerix.miniapp.chrome

data class FileActionItem(
    val title: String,
    val type: Int,
    val flag: Int,
    var mimeType: String,
    val extra: Any?
) {

    fun withMimeType(mimeType: String): FileActionItem {
        this.mimeType = mimeType
        return this
    }
}
